package hn.mayak.freeting.msgadapter;

/**
 * A text waiting in the send queue, under the id of the bubble that shows it.
 */
public class SendingMessage {
	private String mID;
	private String mMsg;

	public SendingMessage(String id, String msg) {
		mID = id;
		mMsg = msg;
	}

	public String getID() {
		return mID;
	}

	public String getMsg() {
		return mMsg;
	}
}
