package hn.mayak.freeting;

import static hn.mayak.freeting.TestHost.post;
import static hn.mayak.freeting.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import hn.mayak.freeting.global.LocalList;
import hn.mayak.freeting.global.Network;
import hn.mayak.freeting.global.RdValue;
import hn.mayak.freeting.msgadapter.ChatMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomChatTest {

	private ChatServer server;
	private ActivityController<RandomChattingActivity> controller;
	private RandomChattingActivity app;
	private List<ChatMessage> msgs = RdValue.getInstance().mArrChatting;
	private String partner;
	private String room;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer().start().pointNetwork();
	}

	@After
	public void stopAll() throws Exception {
		if (controller != null) {
			Thread update = controller.get().tmThread;
			controller.pause().stop().destroy();
			// A poll begun before the pause still posts its messages; they land here, not in the
			// next test's list.
			update.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();
	}

	/** Logs the app and a partner in, and opens the random chat until they are matched; the partner asks again while the app is slow to start. */
	private void chatting() throws Exception {
		Network.getInstance().login(RuntimeEnvironment.getApplication(), 1, 25, "hi", 1, new Handler());
		partner = new JSONObject(post(server.url("login.jsp"), "udid", "p", "cc", "ko", "sex", "f", "age", "22", "intro", "안녕", "cid", "2")).getString("sid");
		new Thread(() -> {
			try {
				while (!post(server.url("findroom.jsp"), "sid", partner).contains("room")) {
				}
			} catch (Exception e) {
			}
		}).start();
		controller = Robolectric.buildActivity(RandomChattingActivity.class).setup();
		app = controller.get();
		until(() -> RdValue.getInstance().isChatting() && msgs.size() == 2);
		room = RdValue.getInstance().getRoomNo();
	}

	private ChatMessage last() {
		return msgs.get(msgs.size() - 1);
	}

	private ChatMessage send(String text) {
		((EditText) app.findViewById(R.id.input_msg)).setText(text);
		app.sendMessage(null);
		return last();
	}

	/** The row on the screen that shows cm, once the next frame has laid the list out. */
	private View row(ChatMessage cm, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = app.listView;
		return list.getChildAt(msgs.indexOf(cm) - list.getFirstVisiblePosition()).findViewById(id);
	}

	private String partnerPost(String page, String... form) throws Exception {
		String[] all = new String[form.length + 4];
		System.arraycopy(new String[] { "sid", partner, "room", room }, 0, all, 0, 4);
		System.arraycopy(form, 0, all, 4, form.length);
		return post(server.url(page), all);
	}

	@Test
	public void launcherLoadsRegionsAndLogsIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner region = (Spinner) main.findViewById(R.id.region);
		until(() -> region.getAdapter() != null && region.getAdapter().getCount() == 3);
		assertEquals("부산", region.getAdapter().getItem(1));
		((EditText) main.findViewById(R.id.age)).setText("25");
		region.setSelection(1);
		main.login(null);
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(RandomChattingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		RdValue.getInstance().mArrLoc.set(1, new LocalList("화성", 99));
		main.login(null);
		until(() -> main.getString(R.string.auth_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(RdValue.getInstance().isLogin());
	}

	@Test
	public void findRoomShowsMatchOrFail() throws Exception {
		chatting();
		assertEquals(app.getString(R.string.finding), msgs.get(0).getText());
		assertEquals(app.getString(R.string.match_ok, "여자", 22, "안녕"), msgs.get(1).getText());

		server.matchWaitMs = 200;
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(RandomChattingActivity.class).setup();
		until(() -> msgs.size() == 2);
		assertEquals(app.getString(R.string.match_fail), last().getText());
		assertFalse(RdValue.getInstance().isChatting());
	}

	@Test
	public void sentTextTurnsOkOrFailAndResends() throws Exception {
		chatting();
		ChatMessage sent = send("안녕하세요");
		assertTrue(sent.isTemp());
		// The update thread stamps the time just after it marks the text OK.
		until(() -> sent.getSType().equals("OK") && sent.getTime() != null);
		until(() -> !msgs.contains(sent) && last().getIndex() == 1);
		assertEquals("안녕하세요", last().getText());

		server.stop();
		ChatMessage failed = send("두 번째");
		until(() -> failed.getSType().equals("FAIL"));
		server.start();
		row(failed, R.id.my_state).performClick();
		app.onContextItemSelected(new RoboMenuItem(4));
		until(() -> failed.getSType().equals("OK"));
		assertEquals("두 번째", new JSONArray(partnerPost("rcv.jsp", "idx", "1")).getJSONObject(0).getString("msg"));

		server.sendDelayMs = 3000;
		send("느린 말");
		Thread.sleep(500);
		long start = System.currentTimeMillis();
		ChatMessage next = send("다음 말");
		assertTrue(System.currentTimeMillis() - start < 1000);
		until(() -> next.getSType().equals("OK"));
	}

	@Test
	public void receivesByNudgeAndByPollInOrder() throws Exception {
		chatting();
		Thread.sleep(1000);
		long start = System.currentTimeMillis();
		partnerPost("sendm.jsp", "msg", "반가워요", "mid", "p1");
		until(() -> last().getWho().equals("you"));
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals("반가워요", last().getText());
		assertEquals(20, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		app.hbThread.interrupt();
		app.hbThread.join();
		for (int i = 2; i <= 10; i++) {
			partnerPost("sendm.jsp", "msg", "m" + i, "mid", "p" + i);
		}
		until(() -> msgs.stream().filter(m -> m.getIndex() >= 9).count() == 2);
		assertEquals("m9", msgs.get(msgs.size() - 2).getText());
		assertEquals("m10", last().getText());
		assertEquals(10, app.lastRcvIndex);
	}

	public static class Gallery extends ContentProvider {
		static String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sentPhotoReachesThePartner() throws Exception {
		File jpeg = File.createTempFile("pick", ".jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Gallery.path = jpeg.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		chatting();

		app.onContextItemSelected(new RoboMenuItem(7));
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		Intent confirm = shadowOf(app).getNextStartedActivityForResult().intent;
		ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, confirm).setup().get();
		selector.onOk(null);
		shadowOf(app).receiveResult(confirm, shadowOf(selector).getResultCode(), null);

		ChatMessage pic = last();
		assertEquals("I", pic.getType());
		View picRow = app.listView.getAdapter().getView(msgs.indexOf(pic), null, app.listView);
		assertNotNull(((ImageView) picRow.findViewById(R.id.my_img)).getDrawable());
		until(() -> pic.getSType().equals("OK"));
		JSONObject got = new JSONArray(partnerPost("rcv.jsp", "idx", "0")).getJSONObject(0);
		assertEquals("i", got.getString("ty"));
		assertNotNull(BitmapFactory.decodeStream(new URL(got.getString("img")).openStream()));
	}

	@Test
	public void messageMenusCopyShareAndCancel() throws Exception {
		chatting();
		partnerPost("sendm.jsp", "msg", "복사할 말", "mid", "p1");
		until(() -> last().getWho().equals("you"));
		ChatMessage text = last();
		row(text, R.id.your_text).performLongClick();
		app.onContextItemSelected(new RoboMenuItem(1));
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("복사할 말", clip.getText().toString());
		row(text, R.id.your_text).performLongClick();
		app.onContextItemSelected(new RoboMenuItem(2));
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("복사할 말", share.getStringExtra(Intent.EXTRA_TEXT));

		server.stop();
		ChatMessage failed = send("못 보낸 말");
		until(() -> failed.getSType().equals("FAIL"));
		row(failed, R.id.my_state).performClick();
		app.onContextItemSelected(new RoboMenuItem(5));
		assertFalse(msgs.contains(failed));
		server.start();
	}

	@Test
	public void backAsksThenLeaves() throws Exception {
		chatting();
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.real_exit), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> app.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
		until(() -> partnerPost("rcv.jsp", "idx", "0").contains("-77"));
	}

	@Test
	public void partnerLeavingShowsQuit() throws Exception {
		chatting();
		partnerPost("out.jsp");
		until(() -> app.getString(R.string.quit).equals(last().getText()));
		assertFalse(RdValue.getInstance().isChatting());
	}

	@Test
	public void loginWithoutHandlerTokenAndCounter() throws Exception {
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		Network.getInstance().login(ctx, 1, 25, "hi", 3);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(RdValue.getInstance().isLogin());
		Network.getInstance().login(ctx, 1, 25, "hi", 99);
		assertEquals(ctx.getString(R.string.auth_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(RdValue.getInstance().isLogin());

		Network.getInstance().setToken(ctx, "token-1");
		assertEquals("token-1", server.tokens.get(Network.getInstance().getUDID()));
		Network.getInstance().rCount();
		assertEquals(1, server.chatCount);
	}
}
