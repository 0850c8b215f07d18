// Stand-in for the ad SDK (an ad service that can't be had here).
package com.rentanix.adlib.gapping;

import org.json.JSONObject;

public interface GappingAdListener {
	void onAdsLoaded(JSONObject json);
	void onError(int code);
}
