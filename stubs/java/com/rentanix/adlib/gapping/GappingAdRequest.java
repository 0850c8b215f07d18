// Stand-in for the ad SDK (an ad service that can't be had here): answers with no ad unless a run sets adToServe.
package com.rentanix.adlib.gapping;

import android.content.Context;

import org.json.JSONObject;

public class GappingAdRequest {

	/** The ad this network serves, e.g. {"pak_path": path}; null serves none. */
	public static JSONObject adToServe = null;

	public int adMode;
	public boolean testMode;
	public String adlibKey;
	public GappingAdListener listener;

	Context context;

	public GappingAdRequest(Context c) {
		this.context = c;
	}

	public void request(int kind) {
		if (listener == null) {
			return;
		}
		if (adToServe != null && adlibKey != null) {
			listener.onAdsLoaded(adToServe);
		}
		else {
			listener.onError(-1);
		}
	}
}
