// Stand-in for the ad SDK (an ad service that can't be had here): answers with no ad unless a run sets adToServe (ad JSON text).
package com.rentanix.adlib.exad;

import android.content.Context;

public class ExchangeAdRequest {

	/** The ad JSON this network serves; null serves none. */
	public static String adToServe = null;

	public int adMode;
	public boolean testMode;
	public String adlibKey;
	public ExchangeAdListener listener;

	Context context;

	public ExchangeAdRequest(Context c) {
		this.context = c;
	}

	public void request(int kind) {
		if (listener == null) {
			return;
		}
		if (adToServe != null && adlibKey != null) {
			listener.onAdsLoaded(adToServe, null);
		}
		else {
			listener.onError(-1);
		}
	}
}
