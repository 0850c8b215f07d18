package hn.mayak.freeting.asynchttp;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * get, post and put run in a background thread and send the handler 1 on failure, or 2 with the
 * body as a String. post2 blocks and returns the body, or null on failure.
 */
public class HttpConnection {

	private Handler mHandler;

	public HttpConnection(Handler handler) {
		mHandler = handler;
	}

	public void get(String url) {
		request("GET", url, null);
	}

	public void post(String url, HttpEntity entity) {
		request("POST", url, entity);
	}

	public void put(String url, HttpEntity entity) {
		request("PUT", url, entity);
	}

	private void request(final String method, final String url, final HttpEntity entity) {
		new Thread() {
			public void run() {
				String ret = send(method, url, entity);
				if (ret == null) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, 2, ret));
				}
			}
		}.start();
	}

	public static String post2(String url, HttpEntity entity) {
		return send("POST", url, entity);
	}

	private static String send(String method, String url, HttpEntity entity) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (entity != null) {
				conn.setDoOutput(true);
				if (entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
