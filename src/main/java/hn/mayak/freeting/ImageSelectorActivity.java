package hn.mayak.freeting;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the picture at extra "imguri" so that it can be confirmed before it is sent.
 */
public class ImageSelectorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_selector);

		Uri uri = getIntent().getParcelableExtra("imguri");
		((ImageView) findViewById(R.id.image)).setImageURI(uri);
	}

	public void onOk(View v) {
		setResult(RESULT_OK);
		finish();
	}

	public void onCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
