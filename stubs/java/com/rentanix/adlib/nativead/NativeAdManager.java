// Stand-in for the ad SDK (an ad service that can't be had here): ad JSON {"media": path} makes a MediaAdItem, else {"img": path} an ImageAdItem.
package com.rentanix.adlib.nativead;

import android.media.MediaPlayer;

import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.MediaAdItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class NativeAdManager {

	private static NativeAdManager instance = null;

	private ArrayList<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();

	public static synchronized NativeAdManager getInstance() {
		if (instance == null) {
			instance = new NativeAdManager();
		}
		return instance;
	}

	public AdItem createAdItem(JSONObject json) {
		if (json.has("media")) {
			MediaAdItem item = new MediaAdItem();
			item.mediaPath = json.optString("media", null);
			return item;
		}
		ImageAdItem item = new ImageAdItem();
		item.imagePath = json.optString("img", null);
		return item;
	}

	public String getMediaFilePath(String path) {
		if (path != null && new File(path).isFile()) {
			return path;
		}
		return null;
	}

	public synchronized void addMediaPlayer(MediaPlayer mediaPlayer) {
		mediaPlayers.add(mediaPlayer);
	}

	public synchronized void removeMediaPlayer(MediaPlayer mediaPlayer) {
		mediaPlayers.remove(mediaPlayer);
	}
}
