// Stand-in for the tracking client (a tracking service that can't be had here): keeps the last custom tag it receives.
package com.rentanix.rat;

import android.content.Context;

import org.json.JSONObject;

public class Tracker {

	private static Tracker instance = null;

	/** The package of the tracked app, set by init. */
	public String mypkgname = null;

	public String lastTagId = null;
	public JSONObject lastTagJson = null;
	public String lastTagExtra = null;

	public static synchronized Tracker getInstance() {
		if (instance == null) {
			instance = new Tracker();
		}
		return instance;
	}

	public void init(Context context) {
		mypkgname = context.getPackageName();
	}

	public void customTag(Context context, String tagId, JSONObject json) {
		customTagExtra(context, tagId, json, null);
	}

	public void customTagExtra(Context context, String tagId, JSONObject json, String extra) {
		lastTagId = tagId;
		lastTagJson = json;
		lastTagExtra = extra;
	}
}
