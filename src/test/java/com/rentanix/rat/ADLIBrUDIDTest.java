package com.rentanix.rat;

import static hn.mayak.freeting.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADLIBrUDIDTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		Field udid = ADLIBrUDID.class.getDeclaredField("_openUdid");
		udid.setAccessible(true);
		udid.set(null, null);
	}

	@Test
	public void openUdidIsMadeOnceKeptAndReadBack() throws Exception {
		ADLIBrUDID.syncContext(app);
		String udid = ADLIBrUDID.getOpenUDIDInContext();
		assertTrue(udid.matches("[0-9A-F]{32}"));
		ADLIBrUDID.syncContext(app);
		assertEquals(udid, ADLIBrUDID.getOpenUDIDInContext());
		assertEquals(udid, app.getSharedPreferences("openudid_prefs", 0).getString("openudid", null));

		freshProcess();
		ADLIBrUDID.syncContext(app);
		assertEquals(udid, ADLIBrUDID.getOpenUDIDInContext());

		byte[] md5 = MessageDigest.getInstance("MD5").digest(("corp." + udid).getBytes("UTF-8"));
		assertEquals(String.format("%032X", new BigInteger(1, md5)), ADLIBrUDID.getCorpUDID("corp"));
	}

	@Test
	public void gaidIsNullWithoutPlayServices() throws Exception {
		final String[] gaid = {"unset"};
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				gaid[0] = ADLIBrUDID.generateSyncGAID(app);
			}
		});
		thread.start();
		thread.join(10000);
		assertNull(gaid[0]);

		final List<Message> messages = new ArrayList<Message>();
		ADLIBrUDID.generateAsyncGAID(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
		until(() -> !messages.isEmpty());
		assertEquals(1, messages.size());
		assertEquals(ADLIBrUDID.RETURN_GAID_MSG, messages.get(0).what);
		assertNull(messages.get(0).obj);
	}
}
