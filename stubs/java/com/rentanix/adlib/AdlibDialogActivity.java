// Stand-in for the ad SDK (an ad service that can't be had here): shows the ad data of its extras as plain text.
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AdlibDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(getIntent().getStringExtra("data"));
		setContentView(view);
	}
}
