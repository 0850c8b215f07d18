// Stand-in for the ad SDK (an ad service that can't be had here): no server settings, so no gapping package and an empty ad list.
package com.rentanix.adlib.platform;

import java.io.File;
import java.util.ArrayList;

public class AdlibPlatform {

	private static AdlibPlatform instance = null;

	public GappingInfo gappingInfo = new GappingInfo();
	private ArrayList<String> interstitialAdList = new ArrayList<String>();

	public static synchronized AdlibPlatform getInstance() {
		if (instance == null) {
			instance = new AdlibPlatform();
		}
		return instance;
	}

	public boolean isFileCached(String path) {
		return path != null && new File(path).isFile();
	}

	public ArrayList<String> getInterstitialAdList() {
		return new ArrayList<String>(interstitialAdList);
	}

	public static class GappingInfo {
		public int version = 0;
		public String path = null;

		public int getVersion() {
			return version;
		}

		public String getPath() {
			return path;
		}
	}
}
