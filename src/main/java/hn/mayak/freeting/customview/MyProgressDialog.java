package hn.mayak.freeting.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A bare spinner dialog. The form with y places it at that height from the top of the screen.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.addContentView(new ProgressBar(context), new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, int y, DialogInterface.OnCancelListener cancelListener) {
		MyProgressDialog dialog = show(context, title, message, indeterminate, cancelable, cancelListener);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.y = y;
		dialog.getWindow().setAttributes(params);
		return dialog;
	}
}
