package hn.mayak.freeting.global;

import static hn.mayak.freeting.TestHost.until;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hn.mayak.freeting.customview.MyProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.TimelineServer;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	interface Call { void go(Handler h) throws Exception; }
	interface Search { void go(Context c, JSONObject o, Handler h); }

	private final Network net = Network.getInstance();
	private Activity act;
	private TimelineServer server;

	@Before
	public void up() throws Exception {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		server = new TimelineServer("stubs/timeline.json").start().pointNetwork();
	}

	@After
	public void down() {
		server.stop();
	}

	/** Makes the call; where Network shows its progress dialog, checks it is up, then gone with the answer. */
	private Message call(boolean dialog, Call c) throws Exception {
		final Message[] got = {null};
		c.go(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got[0] = Message.obtain(m); }
		});
		Dialog d = ShadowDialog.getLatestDialog();
		if (dialog) assertTrue(d instanceof MyProgressDialog && d.isShowing());
		until(() -> got[0] != null);
		if (dialog) assertFalse(d.isShowing());
		return got[0];
	}

	private static JSONObject data(Message m) throws Exception {
		assertEquals(10, m.what);
		return new JSONObject((String) m.obj).getJSONObject("data");
	}

	private static String ids(Message m, String key) throws Exception {
		assertEquals(10, m.what);
		JSONArray a = new JSONObject((String) m.obj).getJSONArray("data");
		String s = "";
		for (int i = 0; i < a.length(); i++) s += (i > 0 ? "," : "") + a.getJSONObject(i).getString(key);
		return s;
	}

	private static JSONObject page(String gender, int n) throws Exception {
		return new JSONObject().put("Gender", gender).put("Page", n);
	}

	@Test
	public void fiveListsPageInTheirOwnOrder() throws Exception {
		Search[] lists = {net::searchNew, net::searchTop, net::searchLoc, net::searchHot, net::searchSol};
		String[] want = {"p2,p4,p3,p1", "p2,p1,p3,p4", "p4,p2,p1,p3", "p3,p1,p4,p2", "p2,p3,p1,p4"};
		for (int i = 0; i < 5; i++) {
			Search list = lists[i];
			assertEquals(want[i], ids(call(true, h -> list.go(act, page("F", 1), h)), "pid"));
			assertEquals(20, call(true, h -> list.go(act, page("F", 2), h)).what);
		}
		assertEquals("p5", ids(call(true, h -> net.searchNew(act, page("M", 1), h)), "pid"));
	}

	@Test
	public void detailViewingTimeAndReplies() throws Exception {
		JSONObject d = data(call(false, h -> net.searchDetail(act, "p1", h)));
		assertEquals(70, d.getInt("score"));
		assertEquals("Mina", d.getJSONObject("user").getString("nickname"));
		Message m = call(false, h -> net.updateTime(act, "p1", 15, h));
		assertEquals(10, m.what);
		assertEquals("85", m.obj);
		d = data(call(false, h -> net.searchDetail(act, "p1", h)));
		assertEquals(85, d.getInt("score"));
		assertEquals(415, d.getInt("viewing_time"));

		assertEquals("2,3", ids(call(true, h -> net.loadReply(act, "p1", 1, "1", h)), "id"));
		assertEquals("1,2,3", ids(call(true, h -> net.loadReply(act, "p1", 1, null, h)), "id"));
		assertEquals(20, call(true, h -> net.loadReply(act, "p1", 2, "", h)).what);
		assertEquals(20, call(false, h -> net.searchDetail(act, "nope", h)).what);
		assertEquals(30, call(false, h -> net.updateTime(act, "nope", 5, h)).what);
	}

	@Test
	public void profileAndGallery() throws Exception {
		JSONObject u = data(call(true, h -> net.searchProfile(act, "u1", 100, h)));
		assertEquals("Mina", u.getString("nickname"));
		assertEquals(2, u.getInt("selfie_count"));
		assertEquals(20, call(false, h -> net.searchProfile(act, "nobody", 0, h)).what);
		assertEquals("p2,p1", ids(call(true, h -> net.searchGallery(act, "u1", 100, h)), "pid"));
		assertEquals(20, call(true, h -> net.searchGallery(act, "u4", 100, h)).what);
	}

	@Test
	public void deviceRegistrationIsKept() throws Exception {
		net.registDevice(act);
		until(() -> server.device(net.getUDID()) != null);
		JSONObject d = server.device(net.getUDID());
		assertEquals("A", d.getString("type"));
		assertEquals(Build.MODEL, d.getString("model"));
		assertEquals(Build.VERSION.RELEASE, d.getString("os_ver"));
		assertEquals(act.getResources().getConfiguration().locale.getLanguage(), d.getString("locale"));
	}

	@Test
	public void noServerGives30AndDismissesTheDialog() throws Exception {
		server.stop();
		assertEquals(30, call(true, h -> net.searchNew(act, page("F", 1), h)).what);
	}
}
