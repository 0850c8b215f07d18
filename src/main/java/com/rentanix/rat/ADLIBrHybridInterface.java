package com.rentanix.rat;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ADLIBrHybridInterface {
	
	Context rat_context;
	
	public ADLIBrHybridInterface(Context ctxt) {
		 rat_context = ctxt;
	}
	
	public static void enableBridgeScript(WebView wv, Context context) {
		 WebSettings webSettings = wv.getSettings();
		 webSettings.setJavaScriptEnabled(true);		
		 wv.addJavascriptInterface(new ADLIBrHybridInterface(context), "ADLIB_RAT"); 
	 }
	 
    
    @JavascriptInterface
    public String getCC() {
        return Locale.getDefault().getCountry().toLowerCase();
    }
    
    @JavascriptInterface
    public String getLang() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }
    
    @JavascriptInterface
    public String getPkgName() {
        return Tracker.getInstance().mypkgname;
    }
    
    @JavascriptInterface
    public String getADID() {
        String gaid = "";
        try {
        	gaid = rat_context.getSharedPreferences("com.adlibr.rat.info", 0).getString("gaid", "");
        }
        catch(Exception e) {}
        return gaid;
        
    }
    
    @JavascriptInterface
    public void sendCustomTagExtra(String custom_tag_id, String custom_tag_json, String custom_tag_extra) {
    	JSONObject jsonObj = null;
    	try {
			jsonObj = new JSONObject(custom_tag_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	if(jsonObj == null) {
    		
    	}
    	else {
			Tracker.getInstance().customTagExtra(rat_context, custom_tag_id, jsonObj, custom_tag_extra);
    	}
    }

    @JavascriptInterface
    public void sendCustomTag(String custom_tag_id, String custom_tag_json) {
    	JSONObject jsonObj = null;
    	try {
			jsonObj = new JSONObject(custom_tag_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	if(jsonObj == null) {
    		
    	}
    	else {
			Tracker.getInstance().customTag(rat_context, custom_tag_id, jsonObj);
    	}
    }
	
    @JavascriptInterface
    public void message(String strMsg){
        Toast.makeText(rat_context, strMsg, Toast.LENGTH_SHORT).show();
    }
    
}
