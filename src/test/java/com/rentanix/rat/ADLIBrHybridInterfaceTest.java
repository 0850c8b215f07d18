package com.rentanix.rat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ADLIBrHybridInterfaceTest {

	private final Locale locale = Locale.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();
	private final WebView webView = new WebView(app);
	private final Tracker tracker = Tracker.getInstance();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private ADLIBrHybridInterface bridge() {
		ADLIBrHybridInterface.enableBridgeScript(webView, app);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		return (ADLIBrHybridInterface) shadowOf(webView).getJavascriptInterface("ADLIB_RAT");
	}

	@Test
	public void bridgeGivesLocaleAdIdAndPackage() {
		ADLIBrHybridInterface bridge = bridge();
		Locale.setDefault(Locale.KOREA);
		assertEquals("kr", bridge.getCC());
		assertEquals("ko", bridge.getLang());
		Locale.setDefault(Locale.US);
		assertEquals("us", bridge.getCC());
		assertEquals("en", bridge.getLang());

		assertEquals("", bridge.getADID());
		app.getSharedPreferences("com.adlibr.rat.info", 0).edit().putString("gaid", "GAID:abc@n").commit();
		assertEquals("GAID:abc@n", bridge.getADID());

		tracker.init(app);
		assertEquals(app.getPackageName(), bridge.getPkgName());
	}

	@Test
	public void customTagsReachTrackerOnlyWhenJsonParses() throws Exception {
		ADLIBrHybridInterface bridge = bridge();
		bridge.sendCustomTag("join", "{\"age\":20}");
		assertEquals("join", tracker.lastTagId);
		assertEquals(20, tracker.lastTagJson.getInt("age"));
		assertNull(tracker.lastTagExtra);

		bridge.sendCustomTagExtra("buy", "{\"item\":\"heart\"}", "extra");
		assertEquals("buy", tracker.lastTagId);
		assertEquals("heart", tracker.lastTagJson.getString("item"));
		assertEquals("extra", tracker.lastTagExtra);

		tracker.lastTagId = null;
		bridge.sendCustomTag("bad", "not json");
		bridge.sendCustomTagExtra("bad", "{", "extra");
		assertNull(tracker.lastTagId);
	}

	@Test
	public void messageShowsToast() {
		bridge().message("안녕");
		assertEquals("안녕", ShadowToast.getTextOfLatestToast());
	}
}
