package hn.mayak.freeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hn.mayak.freeting.customview.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void launcherOpensPromotionWhereButtonsInstallOrPlay() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.region));
		main.showPromotion(null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PromotionActivity.class.getName(), next.getComponent().getClassName());

		PromotionActivity promo = Robolectric.buildActivity(PromotionActivity.class, next).setup().get();
		ListView list = (ListView) promo.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("청년 시리즈", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtInfo)).getText());
		assertEquals("마약 시리즈", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.txtInfo)).getText());
		assertEquals("마약팅", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.title)).getText());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("플래시 청년", ((TextView) row.findViewById(R.id.title)).getText());
		assertNotNull(((ImageView) row.findViewById(R.id.img_icon)).getDrawable());
		Button install = (Button) row.findViewById(R.id.btn_app);
		assertEquals(View.VISIBLE, install.getVisibility());
		install.performClick();
		assertEquals(Uri.parse("market://details?id=com.mocofolio.flashlight"), shadowOf(promo).getNextStartedActivity().getData());
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.btn_app).getVisibility());

		ComponentName flash = new ComponentName("com.mocofolio.flashlight", "com.mocofolio.flashlight.Main");
		shadowOf(promo.getPackageManager()).addActivityIfNotPresent(flash);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(promo.getPackageManager()).addIntentFilterForActivity(flash, launcher);
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_app).performClick();
		assertEquals(flash, shadowOf(promo).getNextStartedActivity().getComponent());
	}

	@Test
	public void imageSelectorAnswersOkOrCanceled() {
		Intent pick = new Intent().putExtra("imguri", Uri.parse("file:///nowhere.jpg"));
		ImageSelectorActivity ok = Robolectric.buildActivity(ImageSelectorActivity.class, pick).setup().get();
		ok.onOk(null);
		assertEquals(ImageSelectorActivity.RESULT_OK, shadowOf(ok).getResultCode());
		ActivityController<ImageSelectorActivity> no = Robolectric.buildActivity(ImageSelectorActivity.class, pick).setup();
		no.get().onCancel(null);
		assertEquals(ImageSelectorActivity.RESULT_CANCELED, shadowOf(no.get()).getResultCode());
	}

	@Test
	public void customDialogShowsEachType() {
		String[] options = { "신청을 수락하시겠습니까?", "신청을 거절하시겠습니까?", null, null };
		char[] types = { 'A', 'R', 'M', 'D' };
		for (int i = 0; i < types.length; i++) {
			CustomDialog d = new CustomDialog(RuntimeEnvironment.getApplication(), types[i], i == 0 ? "m" : "f", "제목", "내용", null, null);
			d.show();
			TextView title = (TextView) d.findViewById(R.id.tv_title);
			assertEquals(View.VISIBLE, title.getVisibility());
			assertEquals(i == 0 ? 0xff00aeef : 0xfffe7684, title.getCurrentTextColor());
			assertEquals("내용", ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
			View option = d.findViewById(R.id.option);
			assertEquals(options[i] == null ? View.GONE : View.VISIBLE, option.getVisibility());
			if (options[i] != null) {
				assertEquals(options[i], ((TextView) d.findViewById(R.id.q_option)).getText().toString());
			}
			assertNotNull(d.findViewById(R.id.bt_right).getBackground());
		}
	}
}
