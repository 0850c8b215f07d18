package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.ExchangeAdListener;
import com.rentanix.adlib.exad.ExchangeAdRequest;
import com.rentanix.adlib.gapping.GappingAdListener;
import com.rentanix.adlib.gapping.GappingAdRequest;
import com.rentanix.adlib.nativead.NativeAdListener;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.NativeAdRequest;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.MediaAdItem;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatform;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class InterstitialRequest extends InterstitialBase {
	
	private int adIndex = 0;
	private ArrayList<String> adList = new ArrayList<String>();

	public boolean loading = false;
	private Handler handler = null;
	public boolean fullScreen = false;
	public boolean noBackDelay = false;
	
	private AdlibManagerCore adlibManager = null;
	
	private String adlibKey;
	public String position = null;

	Context context;

	private ExchangeAdRequest exchangeRequest;
	private GappingAdRequest gappingRequest;
	private NativeAdRequest nativeRequest;

	private boolean testMode;
	
	private int adMode = 0;
		
	public InterstitialRequest(Context c, AdlibManagerCore amc, boolean testMode) {
		this.context = c;
		this.adlibManager = amc;

		this.testMode = testMode;
		
		adIndex = 0;
		
		loadAdList();
		
		this.nativeRequest = new NativeAdRequest(context);
		this.nativeRequest.testMode = this.testMode;
		if(adlibManager.useDefaultAdList) {
			this.nativeRequest.adMode = 1;
		}
		else {
			this.nativeRequest.adMode = AdlibConstants.SDK_NATIVE_AD_MODE;
		}
		
		this.nativeRequest.listener = new NativeAdListener() {

			@Override
			public void onAdsLoaded(JSONObject json) {
				
				boolean isSuccess = false;
				String mediaPath = null;
				try {
					LogUtil.getInstance().debug(this.getClass(), "NI-onAdsLoaded:" + json.toString());
					
					NativeAdManager nativeAdManager = NativeAdManager.getInstance();
					AdItem adItem = nativeAdManager.createAdItem(json);
					if(!(adItem instanceof MediaAdItem)) {
						String imgPath = ((ImageAdItem) adItem).imagePath;
	  					if (AdlibPlatform.getInstance().isFileCached(imgPath)) {
	  						isSuccess = true;
	  					}
	  					else {
	  						LogUtil.getInstance().info(this.getClass(), "NI : The image file is not saved. -> " + imgPath);
	  					}
					}
					else {
						mediaPath = ((MediaAdItem) adItem).mediaPath;
						if(mediaPath == null) {
							
						}
						else if(NativeAdManager.getInstance().getMediaFilePath(mediaPath) == null) {
							
						}
						else {
							// the media ad only counts as loaded if its cached file can be opened by a player
					    	MediaPlayer mediaPlayer = null;
							try {
								mediaPlayer = new MediaPlayer();
								NativeAdManager.getInstance().addMediaPlayer(mediaPlayer);
					    		
					    		FileInputStream fis = null;
					        	try {
									fis = new FileInputStream(NativeAdManager.getInstance().getMediaFilePath(mediaPath));
					        	    mediaPlayer.setDataSource(fis.getFD());
									isSuccess = true;
					            }
					        	catch (Exception e) {
					        		LogUtil.getInstance().error(this.getClass(), e);
					            }
					        	finally {
					                try {
										if(fis!=null) {
											fis.close();
										}
					                }
					                catch (Exception e) {}
					        	}
					        	
					        	NativeAdManager.getInstance().removeMediaPlayer(mediaPlayer);
							} catch (Exception e) {
								LogUtil.getInstance().error(this.getClass(), e);
							}
							
						}
					}
				}
				catch (Exception e) {
					LogUtil.getInstance().error(this.getClass(), e);
				}
				
				if (isSuccess) {
					showAd(json);
				} else {
					tryNextAd();
				}
			}

			@Override
			public void onAdsUpdated(JSONObject json) {
				
			}

			@Override
			public void onAdShown() {
				
			}

			@Override
			public void onAdClosed() {
				
			}

			@Override
			public void onError(int code) {
				LogUtil.getInstance().debug(this.getClass(), "NI-onError:" + code);
				tryNextAd();
			}

			@Override
			public void onStatus(int code) {
				
			}
		};
		
		
		this.exchangeRequest = new ExchangeAdRequest(this.context);
		this.exchangeRequest.adMode = AdlibConstants.SDK_EXCHANGE_AD_MODE;
		this.exchangeRequest.testMode = this.testMode;
		this.exchangeRequest.listener = new ExchangeAdListener() {

			@Override
			public void onAdsLoaded(String json, String url) {
				try {
					LogUtil.getInstance().debug(this.getClass(), "EI-onAdsLoaded:" + json);
					showAd(json);
				}
				catch (Exception e) {
					LogUtil.getInstance().error(this.getClass(), e);
					tryNextAd();
				}
			}

			@Override
			public void onError(int code) {
				LogUtil.getInstance().debug(this.getClass(), "EI-onError:" + code);
				tryNextAd();
			}
		};
		
		
		this.gappingRequest = new GappingAdRequest(this.context);
		this.gappingRequest.adMode = AdlibConstants.SDK_GAPPING_AD_MODE;
		this.gappingRequest.testMode = this.testMode;
		if(adlibManager.useDefaultAdList) {
			this.gappingRequest.adMode = 1;
		}
		else {
			this.gappingRequest.adMode = AdlibConstants.SDK_GAPPING_AD_MODE;
		}
		
		this.gappingRequest.listener = new GappingAdListener() {

			@Override
			public void onAdsLoaded(JSONObject json) {
				int pkg_ver = 0;
				boolean isSuccess = false;
				try {
					LogUtil.getInstance().debug(this.getClass(), "GI-onAdsLoaded:" + json);
	
					pkg_ver = AdlibPlatform.getInstance().gappingInfo.getVersion();
	 	        	String ad_path = AdlibPlatform.getInstance().gappingInfo.getPath();
	 	        	
	 	        	LogUtil.getInstance().info(this.getClass(), "i ver >>> " + pkg_ver);
	 	        	LogUtil.getInstance().info(this.getClass(), "i path >>> " + ad_path);
	 	        	LogUtil.getInstance().info(this.getClass(), "i pakpath >>> " + json.getString("pak_path"));
	 	        	 
	            	if(pkg_ver > 0 && ad_path != null && json.getString("pak_path") != null) {
	            		isSuccess = true;
	            	}
				}
	        	catch (Exception e) {
	        		LogUtil.getInstance().error(this.getClass(), e);
	        	}
				
				
	        	if (isSuccess) {
	        		showAd(json);
				} else {
					tryNextAd();
				}
				
			}

			@Override
			public void onError(int code) {
				LogUtil.getInstance().debug(this.getClass(), "GI-onError: " + code);
				
				tryNextAd();
				
			}};
		
	}
	

	private void loadAdList() {
		adList.clear();
		if(this.adlibManager.useDefaultAdList) {
			adList.add("31");
			adList.add("11");
		}
		else {
			adList = AdlibPlatform.getInstance().getInterstitialAdList();
		}
		
		if (adList != null && adList.size() != 0) {
			LogUtil.getInstance().info(this.getClass(), "InterstitialRequest adlibAdList:" + adList.size());
			for(int i=0; i<adList.size(); i++) {
				LogUtil.getInstance().info(this.getClass(), "InterstitialRequest adlibAdList["+i+"]:" + adList.get(i));
			}
		}
		
	}
	
	public void start(Handler handler, boolean fullScreen, boolean isSPLonMode) {
		if(!loading) {
			loading = true;
			this.handler = handler;
			this.fullScreen = fullScreen;
			this.noBackDelay = isSPLonMode;
			this.position = null;
			
			requestAd();
		}
	}

	public void requestAd() {
		
		if(this.adlibManager != null) {
			adlibKey = this.adlibManager.getAdlibKey();
		}
		
		if(adlibKey == null) {
			notifyFailed();
		}
		else {
			this.nativeRequest.adlibKey = adlibKey;
			this.exchangeRequest.adlibKey = adlibKey;
			this.gappingRequest.adlibKey = adlibKey;
			
			if(adList == null || adList.size() == 0) {
				loadAdList();
			}
			
			if(adList == null || adList.size() == 0) {
				notifyFailed();
			}
			else {
				LogUtil.getInstance().info(this.getClass(), "------------query (Interstitial Activity) -----------");
				
				adIndex = 0;
				queryAd(adIndex);	
			}		
		}	
	}
	
	private void queryAd(int adIndex) {
		try {
			this.adMode = Integer.parseInt(adList.get(adIndex));
			switch (this.adMode) {
				case 11:
					nativeRequest.request();
					break;
				case 21:
					exchangeRequest.request(2);
					break;
				case 31:
					gappingRequest.request(2);
					break;
				default:
					notifyFailed();
					break;
			}
		}
		catch (Exception e) {
			LogUtil.getInstance().error(this.getClass(), e);
			notifyFailed();
		}
	}

	public void tryNextAd() {
		if (adIndex < adList.size() - 1) {
			adIndex++;
			queryAd(adIndex);
		} else {
			notifyFailed();
		}
	}
	
	public void showAd(Object data) {
		loading = false;
		
		try {
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, 1, "ADLIBr"));
			}

			Bundle bundle = new Bundle();
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull", fullScreen);
			if(!noBackDelay) {
				bundle.putInt("backSec", 2500);
			}
			bundle.putInt("adMode", this.adMode);
			bundle.putString("amc", adlibManager.toString());
			bundle.putString("mediaKey", adlibKey);
			bundle.putString("position", this.position);
			bundle.putBoolean("preload", false);
			bundle.putString("data", data.toString());

			final Intent intent = new Intent(context, AdlibDialogActivity.class);
			intent.putExtras(bundle);
			
			AdlibUnityPlugin adlibUnityPlugin = AdlibUnityPlugin.instance();
			if(adlibUnityPlugin.isUnityPlayer()) {
				new Handler().postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  context.startActivity(intent);
					  }
					}, 100);			
			}
			else {
				context.startActivity(intent);
			}
		}
		catch (Exception e) {
			LogUtil.getInstance().error(this.getClass(), e);
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
			}
		}		
	}
		
	private void notifyFailed() {
		loading = false;
		
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
		}
	}
	
}
