// Stand-in for the ad SDK (an ad service that can't be had here).
package com.rentanix.adlib.nativead;

import org.json.JSONObject;

public interface NativeAdListener {
	void onAdsLoaded(JSONObject json);
	void onAdsUpdated(JSONObject json);
	void onAdShown();
	void onAdClosed();
	void onError(int code);
	void onStatus(int code);
}
