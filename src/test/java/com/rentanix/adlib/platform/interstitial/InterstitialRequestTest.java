package com.rentanix.adlib.platform.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.nativead.NativeAdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialRequestTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
	private final List<Integer> results = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			results.add(msg.what);
		}
	};

	@After
	public void serveNothing() {
		NativeAdRequest.adToServe = null;
	}

	private void start(String key) {
		AdlibManagerCore amc = new AdlibManagerCore(key);
		amc.useDefaultAdList = true;
		new InterstitialRequest(activity, amc, false).start(handler, true, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nativeImageAdOpensDialogWhenGappingHasNone() throws Exception {
		File image = File.createTempFile("adimage", ".png");
		image.deleteOnExit();
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[] {1, 2, 3});
		out.close();
		JSONObject ad = new JSONObject().put("img", image.getPath());
		NativeAdRequest.adToServe = ad;

		start("key");

		assertEquals(Arrays.asList(1), results);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals("interstitial", extras.getString("type"));
		assertEquals(11, extras.getInt("adMode"));
		assertEquals("key", extras.getString("mediaKey"));
		assertEquals(ad.toString(), extras.getString("data"));
	}

	@Test
	public void failsWhenNoNetworkHasAnAdOrThereIsNoKey() throws Exception {
		start("key");
		NativeAdRequest.adToServe = new JSONObject().put("img", "/no/such/ad.png");
		start("key");
		start(null);

		assertEquals(Arrays.asList(-1, -1, -1), results);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
