// Stand-in for the ad SDK (an ad service that can't be had here): holds the app's key and the ad list choice.
package com.rentanix.adlib;

public class AdlibManagerCore {

	public boolean useDefaultAdList = false;

	private String adlibKey;

	public AdlibManagerCore(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	public String getAdlibKey() {
		return adlibKey;
	}
}
