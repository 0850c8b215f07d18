// Stand-in for the ad SDK (an ad service that can't be had here).
package com.rentanix.adlib.exad;

public interface ExchangeAdListener {
	void onAdsLoaded(String json, String url);
	void onError(int code);
}
