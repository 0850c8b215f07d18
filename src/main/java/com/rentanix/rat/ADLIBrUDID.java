package com.rentanix.rat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ADLIBrUDID {
	
    public static final int RETURN_GAID_MSG = 100;
    	
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";
    private static String _openUdid;
    
    /**
     * Loads the OpenUDID from the shared preferences, generating and storing a new one when none exists.
     * @param mContext - the context used to read the settings
     */
    
    public static void syncContext(Context mContext) {
    	/* Nothing to do when the OpenUDID is already in memory */
    	
    	if(_openUdid == null) {
	        /* Prefer the OpenUDID package context when it is installed */
	    	try {
		    	Context openUdidContext = mContext.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
		    	mContext = openUdidContext;
	    	}
	    	catch(PackageManager.NameNotFoundException e) {}
	    	
	    	/* Search for the OpenUDID value in the device SharedPreferences */
	    	SharedPreferences mPreferences = null;
	        
	    	mPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_WORLD_READABLE);
	        String _keyInPref = mPreferences.getString(PREF_KEY, null);
	        if(_keyInPref == null){
	            /* No OpenUDID here - generate it ! */
	            
	        	generateRandomNumber();
	            final SharedPreferences.Editor lEditor = mPreferences.edit();
	            lEditor.putString(PREF_KEY, _openUdid);
	            lEditor.commit();
	        } else{
	            _openUdid = _keyInPref;
	        }
    	}
    }
    
    /**
     * getOpenUDIDInContext Method
     * This method returns the OpenUDID value for the current context
     * @return The OpenUDID
     */
    public static String getOpenUDIDInContext()
    {
        return _openUdid;
    }
    
    public static String getCorpUDID(String corpIdentifier) {
		return Md5(String.format("%s.%s", corpIdentifier, getOpenUDIDInContext()));
	}
	
    /**
     * md5 Method
     * This methods calculate the md5 from a string
     * @param input : The source string
     * @return The md5 value
     */
    private static String Md5(String input)
    {
        MessageDigest m = null;
		try 
		{
			m= MessageDigest.getInstance("MD5");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		m.update(input.getBytes(), 0, input.length());
		byte[] p_md5Data= m.digest();			
		String mOutput= new String();
		int b;
		for(int i=0;i<p_md5Data.length;i++)
		{
			b= 0xFF & p_md5Data[i];
			if (b <= 0xF) mOutput+="0";
			mOutput+= Integer.toHexString(b);
		}
		return mOutput.toUpperCase();
	}
    
    /**
     * generateRandomNumber Method
     * Create the main UUID and extract the OpenUDID
     */
    private static void generateRandomNumber()
    {
    	_openUdid= Md5(UUID.randomUUID().toString());
    }
    
    
    
    public static void generateAsyncGAID(Context mContext, final Handler h) {
    	final Context c = mContext;
    	
    	AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
    	
    	  @Override
    	  protected String doInBackground(Void... params) {
    	  
    	    return generateSyncGAID(c);
    	  }
    	
    	  @Override
    	  protected void onPostExecute(String gaid) {
    		  
    		  try {
    			  if(h != null) {
    				  LogUtil.getInstance().print("RETURN_GAID_MSG:" + gaid);
	      			  Message message = h.obtainMessage(RETURN_GAID_MSG, gaid);
					  h.sendMessage(message);
      			  }
      		  }
      		  catch (Exception e) {
      			  LogUtil.getInstance().printError("" + e.getMessage());
      		  }
    	  }
    	
    	};
    	
    	task.execute();
	}
    
	public static String generateSyncGAID(Context mContext) {
		try {
			AdvertisingIdClient.Info adInfo = null;
			try
			{
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
	
			} catch (IOException e) {
				LogUtil.getInstance().printError("" + e.getMessage());
	
			} catch (GooglePlayServicesNotAvailableException e) {
				LogUtil.getInstance().printError("" + e.getMessage());
			}
			catch (IllegalStateException e) {
				LogUtil.getInstance().printError("" + e.getMessage());
			}
			catch (GooglePlayServicesRepairableException e) {
				LogUtil.getInstance().printError("" + e.getMessage());
			}
			
			if(adInfo != null) {
				final String id = adInfo.getId();
		        final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
		        return "GAID:" + id + "@" + (isLAT?"y":"n");
			}
		}
		catch (Exception e) {
			LogUtil.getInstance().printError("" + e.getMessage());
		}
		
		return null;
	}
    
}
