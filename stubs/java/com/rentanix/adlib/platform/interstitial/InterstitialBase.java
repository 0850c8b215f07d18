// Stand-in for the ad SDK (an ad service that can't be had here): the base of InterstitialRequest.
package com.rentanix.adlib.platform.interstitial;

public abstract class InterstitialBase {
}
