package hn.mayak.freeting;

import static hn.mayak.freeting.TestHost.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import hn.mayak.freeting.global.RdValue;
import hn.mayak.freeting.msgadapter.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ChatServer;

/**
 * Starts the app on its host, Robolectric, against the chat server stand-in: the launcher screen
 * with its regions, then past the login into the random chat. It prints what each screen shows.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ChatServer server = new ChatServer().start().pointNetwork();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Spinner region = (Spinner) main.findViewById(R.id.region);
		until(() -> region.getAdapter() != null);
		SpinnerAdapter regions = region.getAdapter();
		for (int i = 0; i < regions.getCount(); i++) {
			System.out.println("launcher: region " + regions.getItem(i));
		}
		((EditText) main.findViewById(R.id.age)).setText(System.getProperty("age", "25"));
		((EditText) main.findViewById(R.id.intro)).setText(System.getProperty("intro", "안녕하세요"));
		main.login(null);
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chat = shadowOf(main).getNextStartedActivity();
		System.out.println("launcher: logged in, opens " + chat.getComponent().getShortClassName());

		Robolectric.buildActivity(RandomChattingActivity.class, chat).setup();
		until(() -> RdValue.getInstance().mArrChatting.size() == 2);
		for (ChatMessage m : RdValue.getInstance().mArrChatting) {
			System.out.println("random chat: " + m.getText());
		}
		server.stop();
	}
}
