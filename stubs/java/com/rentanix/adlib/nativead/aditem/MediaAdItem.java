// Stand-in for the ad SDK (an ad service that can't be had here).
package com.rentanix.adlib.nativead.aditem;

public class MediaAdItem extends AdItem {

	public String mediaPath;
}
