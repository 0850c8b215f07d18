// Stand-in for the ad SDK (an ad service that can't be had here): answers with no ad unless a run sets adToServe.
package com.rentanix.adlib.nativead;

import android.content.Context;

import org.json.JSONObject;

public class NativeAdRequest {

	/** The ad this network serves, e.g. {"img": path} or {"media": path}; null serves none. */
	public static JSONObject adToServe = null;

	public int adMode;
	public boolean testMode;
	public String adlibKey;
	public NativeAdListener listener;

	Context context;

	public NativeAdRequest(Context c) {
		this.context = c;
	}

	public void request() {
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
