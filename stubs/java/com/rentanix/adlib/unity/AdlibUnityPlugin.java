// Stand-in for the ad SDK (an ad service that can't be had here): there is no Unity player here.
package com.rentanix.adlib.unity;

public class AdlibUnityPlugin {

	private static AdlibUnityPlugin instance = null;

	public static synchronized AdlibUnityPlugin instance() {
		if (instance == null) {
			instance = new AdlibUnityPlugin();
		}
		return instance;
	}

	public boolean isUnityPlayer() {
		return false;
	}
}
