package com.rentanix.rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

	@Test
	public void decryptGivesBackWhatEncryptMade() {
		for (String text : new String[] {"udid=1234&sex=1", "안녕하세요, 프리팅!", ""}) {
			String sealed = CryptUtil.encrypt(text);
			if (text.length() > 0) {
				assertNotEquals(text, sealed);
			}
			assertEquals(text, CryptUtil.decrypt(sealed));
		}
		assertNull(CryptUtil.encrypt(null));
		assertNull(CryptUtil.decrypt(null));
	}
}
