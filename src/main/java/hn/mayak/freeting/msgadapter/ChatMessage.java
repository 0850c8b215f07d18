package hn.mayak.freeting.msgadapter;

import java.util.Locale;

/**
 * One row of the chat: a notice ("C"), a text ("T") or a picture ("I"). A temp message is one's
 * own, shown before the server's copy of it arrives; its send state is "", "OK" or "FAIL".
 */
public class ChatMessage {
	private String mID;
	private String mType;
	private String mText;
	private String mPath = "";
	private String mTime = null;
	private String mWho;
	private int mIndex = 0;
	private int mImgWidth = 0;
	private int mImgHeight = 0;
	private boolean bTemp;
	private String mSType = "";

	public ChatMessage(String id, String type, String text, String who, boolean temp) {
		mID = id;
		mType = type;
		mText = text;
		mWho = who;
		bTemp = temp;
	}

	public ChatMessage(String id, String type, String text, int w, int h, String who, boolean temp) {
		this(id, type, text, who, temp);
		mImgWidth = w;
		mImgHeight = h;
	}

	public ChatMessage(String id, String type, String text, String path, String time, String who, int idx, int w, int h) {
		this(id, type, text, w, h, who, false);
		mPath = path;
		mTime = time;
		mIndex = idx;
	}

	public String getID() {
		return mID;
	}

	public String getType() {
		return mType;
	}

	public String getText() {
		return mText;
	}

	public String getPath() {
		return mPath;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public String getWho() {
		return mWho;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Zero-padded, so that the strings sort as the numbers do.
	 */
	public String getStringIdx() {
		return String.format(Locale.US, "%010d", mIndex);
	}

	public int getImgWidth() {
		return mImgWidth;
	}

	public int getImgHeight() {
		return mImgHeight;
	}

	public boolean isTemp() {
		return bTemp;
	}

	public String getSType() {
		return mSType;
	}

	public void setSType(String sType) {
		mSType = sType;
	}
}
