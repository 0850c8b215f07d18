// Stand-in for the ad SDK (an ad service that can't be had here): an Activity that keeps its key and ads container.
package com.rentanix.adlib;

import android.app.Activity;

public class AdlibActivity extends Activity {

	private String adlibKey;
	private int adsContainerId;

	public void setAdlibKey(String key) {
		this.adlibKey = key;
	}

	public void setAdsContainer(int id) {
		this.adsContainerId = id;
	}
}
