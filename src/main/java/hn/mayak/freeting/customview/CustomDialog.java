/*
 * A dialog that inflates R.layout.custom_dialog and fills it from values its constructors capture:
 * a type letter, an optional gender and title, content text and up to two button listeners. The
 * constructors only store these values. onCreate then finds the views, styles the right button and
 * option row by type, shows the title when it is non-empty, sets the content and attaches the
 * listeners, so no view is touched until the dialog is first created.
 */
package hn.mayak.freeting.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hn.mayak.freeting.R;

public class CustomDialog extends Dialog{
	/**
	 * Type letter that selects the styling in setLayout. 'A' and 'R' also reveal the option row,
	 * and 'M' and 'D' center the content. Any other value, including the zero char left by the
	 * first two constructors, keeps the layout as inflated.
	 */
	private char mType;
	private String mTitle,mContent,mGender;
	private TextView mTitleView,mContentView,mTextOption;
	private Button mLeftButton,mRightButton;
	private LinearLayout mOptionView;
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		// Must follow setContentView, because findViewById only finds views once the layout is
		// inflated. setTitle, setContent and setClickListener below all use the views fetched
		// here.
		setLayout();
		
		if(mTitle!= null && !mTitle.equals("")){
			// With a String argument this call resolves to the private setTitle(String) below, not
			// Dialog's setTitle(CharSequence), so the text goes into tv_title. A null or empty
			// title leaves that view as laid out.
			setTitle(mTitle);
		}
		setContent(mContent);
		setClickListener(mLeftClickListener, mRightClickListener);
	}

	public CustomDialog(Context context) {
		super(context);
	}
	
	/**
	 * Stores only a title and one listener under the default theme. The type stays zero, so
	 * setLayout applies no type styling, and mContent stays null.
	 */
	public CustomDialog(Context context, String str, View.OnClickListener singleListener) {
		super(context);
		mTitle = str;
		mLeftClickListener = singleListener;
	}

	public CustomDialog(Context context, char type, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// Uses the platform translucent, no-title theme. This constructor and the next are the
		// only ones that set a type and a right listener.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mType = type;
		mContent = content;
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}
	
	public CustomDialog(Context context, char type, String gen, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mType = type;
		mGender = gen;
		mTitle = title;
		mContent = content;
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}
	
	
	private void setTitle(String title){
		mTitleView.setPaintFlags(mTitleView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		// Any gender other than exactly "m", null included, gets the second color. Calling equals
		// on the literal needs no null check.
		if("m".equals(mGender)){
			mTitleView.setTextColor(0xff00aeef);
		}else{
			mTitleView.setTextColor(0xfffe7684);
		}
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	private void setContent(String content){
		mContentView.setText(content);
	}

	private void setClickListener(View.OnClickListener left, View.OnClickListener right){
		
		// Listeners are attached only when both are set or when only the left one is. A right
		// listener paired with a null left one is ignored.
		if(left != null && right != null){
			mLeftButton.setOnClickListener(left);
			mRightButton.setOnClickListener(right);
		}else if(left != null && right == null){
			mLeftButton.setOnClickListener(left);
		}
	}



	private void setLayout(){
		mTitleView = (TextView)findViewById(R.id.tv_title);
		mContentView = (TextView)findViewById(R.id.tv_content);
		mLeftButton = (Button)findViewById(R.id.bt_left);
		mRightButton = (Button)findViewById(R.id.bt_right);

		
		if(mType == 'A'){
			mRightButton.setBackgroundResource(R.drawable.btn_applyok_selector);
			setOption(getContext().getString(R.string.q_apply));
		}else if(mType == 'R'){
			mRightButton.setBackgroundResource(R.drawable.btn_refuse_selector);
			setOption(getContext().getString(R.string.q_refuse));
		}else if(mType == 'M'){
			mContentView.setGravity(Gravity.CENTER);
			mRightButton.setBackgroundResource(R.drawable.btn_move_selector);
		}else if(mType == 'D'){
			mContentView.setGravity(Gravity.CENTER);
			mRightButton.setBackgroundResource(R.drawable.btn_delete_selector);
		}
	
	}
	
	
	/**
	 * Called only for types 'A' and 'R'. It makes the option row visible and shows the given
	 * string-resource text in it.
	 */
	private void setOption(String str){
		mOptionView = (LinearLayout)findViewById(R.id.option);
		mOptionView.setVisibility(View.VISIBLE);
		mTextOption = (TextView)findViewById(R.id.q_option);
		mTextOption.setText(str);
	}

}
