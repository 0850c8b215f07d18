// Stand-in for the ad SDK (an ad service that can't be had here): writes to the Android log.
package com.rentanix.adlib.util;

import android.util.Log;

public class LogUtil {

	private static LogUtil instance = null;

	public static synchronized LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
		}
		return instance;
	}

	public void debug(Class<?> c, String text) {
		Log.d(c.getSimpleName(), text);
	}

	public void info(Class<?> c, String text) {
		Log.i(c.getSimpleName(), text);
	}

	public void error(Class<?> c, Exception e) {
		Log.e(c.getSimpleName(), "" + e.getMessage(), e);
	}
}
