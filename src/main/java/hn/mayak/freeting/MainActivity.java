package hn.mayak.freeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import hn.mayak.freeting.global.LocalList;
import hn.mayak.freeting.global.Network;
import hn.mayak.freeting.global.RdValue;

/**
 * The start: loads the region list, takes sex, age, intro and region, logs in and opens the random
 * chat. It also opens the promotion screen.
 */
public class MainActivity extends Activity {

	private Spinner region;

	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 10:
				ArrayAdapter<String> names = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item);
				for (LocalList loc : RdValue.getInstance().mArrLoc) {
					names.add(loc.getLocName());
				}
				region.setAdapter(names);
				break;
			case 20:
				Toast.makeText(MainActivity.this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
				break;
			case 30:
				startActivity(new Intent(MainActivity.this, RandomChattingActivity.class));
				break;
			case 40:
				Toast.makeText(MainActivity.this, getString(R.string.auth_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		region = (Spinner) findViewById(R.id.region);

		RdValue.getInstance().mArrLoc.clear();
		new Thread() {
			public void run() {
				Network.getInstance().getLocalList(MainActivity.this, handler);
			}
		}.start();
	}

	public void login(View v) {
		final int sex = ((RadioButton) findViewById(R.id.male)).isChecked() ? 1 : 2;
		final String intro = ((EditText) findViewById(R.id.intro)).getText().toString();
		final int age;
		final int cid;
		try {
			age = Integer.parseInt(((EditText) findViewById(R.id.age)).getText().toString());
			cid = RdValue.getInstance().mArrLoc.get(region.getSelectedItemPosition()).getNum();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			public void run() {
				Network.getInstance().login(MainActivity.this, sex, age, intro, cid, handler);
			}
		}.start();
	}

	public void showPromotion(View v) {
		startActivity(new Intent(this, PromotionActivity.class));
	}
}
