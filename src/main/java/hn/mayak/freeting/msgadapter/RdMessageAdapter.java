package hn.mayak.freeting.msgadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hn.mayak.freeting.R;
import hn.mayak.freeting.RandomChattingActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws notices in the middle, one's own bubbles on the right with their time or send state, and
 * the partner's on the left. Pictures come from put() or are loaded once from the message's URL.
 */
public class RdMessageAdapter extends ArrayAdapter<ChatMessage> {

	private RandomChattingActivity mActivity;
	private ArrayList<ChatMessage> mItems;
	private LayoutInflater mInflater;
	private int mMaxWidth;
	private HashMap<String, Bitmap> mImages = new HashMap<String, Bitmap>();

	public RdMessageAdapter(RandomChattingActivity activity, int resource, ArrayList<ChatMessage> items, int widthSize) {
		super(activity, resource, items);
		mActivity = activity;
		mItems = items;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMaxWidth = widthSize * 2 / 3;
	}

	public void addComment(String text) {
		mItems.add(new ChatMessage("", "C", text, "", false));
		notifyDataSetChanged();
	}

	public void put(String id, Bitmap bmp) {
		mImages.put(id, bmp);
	}

	/**
	 * The own, not yet confirmed message with this id, or null.
	 */
	public ChatMessage getSentMessage(String id) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			ChatMessage cm = mItems.get(i);
			if (cm.isTemp() && cm.getID().equals(id)) {
				return cm;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.chat_row, null);
		}
		final ChatMessage cm = getItem(position);
		boolean notice = cm.getType().equals("C");
		boolean mine = cm.getWho().equals("me");
		TextView noticeView = (TextView) v.findViewById(R.id.notice);
		noticeView.setVisibility(notice ? View.VISIBLE : View.GONE);
		noticeView.setText(cm.getText());
		v.findViewById(R.id.mine).setVisibility(!notice && mine ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.yours).setVisibility(!notice && !mine ? View.VISIBLE : View.GONE);
		if (notice) {
			return v;
		}
		TextView text = (TextView) v.findViewById(mine ? R.id.my_text : R.id.your_text);
		ImageView img = (ImageView) v.findViewById(mine ? R.id.my_img : R.id.your_img);
		TextView state = (TextView) v.findViewById(mine ? R.id.my_state : R.id.your_time);

		if (cm.getType().equals("I")) {
			text.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			Bitmap bmp = mImages.get(cm.getID());
			img.setImageBitmap(bmp);
			if (!mImages.containsKey(cm.getID()) && cm.getPath().startsWith("http")) {
				loadImage(cm);
			}
			text.setOnCreateContextMenuListener(null);
		} else {
			img.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			text.setMaxWidth(mMaxWidth);
			text.setText(cm.getText());
			text.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
					mActivity.setClipboard(cm.getText());
					menu.add(0, 1, 1, R.string.menu1);
					menu.add(0, 2, 2, R.string.menu2);
					menu.add(0, 3, 3, R.string.menu3);
				}
			});
		}

		if (cm.getSType().equals("FAIL")) {
			state.setText(R.string.fail);
			state.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
					menu.add(0, 4, 1, R.string.menu4);
					menu.add(0, 5, 2, R.string.menu5);
					menu.add(0, 6, 3, R.string.menu6);
				}
			});
			state.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mActivity.setFailedCM(cm);
					mActivity.openContextMenu(view);
				}
			});
		} else {
			state.setText(cm.getTime() != null ? cm.getTime() : mActivity.getString(R.string.sending));
			state.setOnCreateContextMenuListener(null);
			state.setOnClickListener(null);
		}
		return v;
	}

	private void loadImage(final ChatMessage cm) {
		mImages.put(cm.getID(), null);
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(cm.getPath()).openStream();
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					if (cm.getImgWidth() > 0 && cm.getImgHeight() > 0) {
						bmp = Bitmap.createScaledBitmap(bmp, cm.getImgWidth(), cm.getImgHeight(), true);
					}
					final Bitmap loaded = bmp;
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mImages.put(cm.getID(), loaded);
							notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
