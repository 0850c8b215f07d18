package hn.mayak.freeting.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The chat's message list, inflated from random_chatting.
 */
public class MessageListView extends ListView {

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
