package hn.mayak.freeting.global;

import android.graphics.Bitmap;
import android.os.Handler;

import hn.mayak.freeting.asynchttp.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Posts a picture as a JPEG in Base64 with sid, room, mid, w and h, in the background. The handler
 * gets 1 when the server took it and 2 when it did not.
 */
public class FileUpload extends Thread {

	private Handler mHandler;
	private String mUrl;
	private Bitmap mBitmap;
	private List<NameValuePair> nvps = new ArrayList<NameValuePair>();

	public FileUpload(Handler handler, String url, Bitmap bitmap, String sid, String room, String id, int w, int h) {
		mHandler = handler;
		mUrl = url;
		mBitmap = bitmap;
		nvps.add(new BasicNameValuePair("sid", sid));
		nvps.add(new BasicNameValuePair("room", room));
		nvps.add(new BasicNameValuePair("mid", id));
		nvps.add(new BasicNameValuePair("w", Integer.toString(w)));
		nvps.add(new BasicNameValuePair("h", Integer.toString(h)));
		start();
	}

	public void run() {
		String ret = null;
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			nvps.add(new BasicNameValuePair("img", new String(RdValue.encodeBase64(jpeg.toByteArray()), "US-ASCII")));
			ret = HttpConnection.post2(mUrl, new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (Exception e) {
		}
		mHandler.sendEmptyMessage(ret != null ? 1 : 2);
	}
}
