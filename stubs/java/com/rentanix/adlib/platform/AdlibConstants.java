// Stand-in for the ad SDK (an ad service that can't be had here): ad modes (1 is the default list's mode).
package com.rentanix.adlib.platform;

public class AdlibConstants {

	public static final int SDK_NATIVE_AD_MODE = 2;
	public static final int SDK_EXCHANGE_AD_MODE = 2;
	public static final int SDK_GAPPING_AD_MODE = 2;
}
