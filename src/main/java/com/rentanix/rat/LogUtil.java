package com.rentanix.rat;

import android.util.Log;

public class LogUtil {
	
	private static LogUtil instance = null;
	
	private String tagName = "";
	
	private boolean isDeveloper = false;
	private boolean isDebug = false;
	
    public static LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }
	
    protected void setDebug(boolean isDebug) {
    	this.isDebug = isDebug;
    }
    
    protected void setDeveloper(boolean isDeveloper) {
    	this.isDeveloper = isDeveloper;
    }
    
    public boolean isDeveloper() {
    	return this.isDeveloper;
    }
    
    public void setTagName(String tagName) {
    	this.tagName = tagName;
    }
    
	public void privateLog(String text) {
		if(isDeveloper) {
			try {
				Log.d(this.tagName, text);
			}
			catch (Exception e) {
				Log.e(this.tagName, "error : " + e.getMessage());
	        }
		}
	}
	
	public void privateErrorLog(String text) {
		if(isDeveloper) {
			try {
				Log.e(this.tagName, text);
			}
			catch (Exception e) {
				Log.e(this.tagName, "error : " + e.getMessage());
	        }
		}
	}
	
	public void print(String text) {
		if(isDebug) {
			try {
				Log.d(this.tagName, text);
			}
			catch (Exception e) {
				Log.e(this.tagName, "error : " + e.getMessage());
	        }
		}
	}
	
	public void printError(String text) {
		if(isDebug) {
			try {
				Log.e(this.tagName, text);
			}
			catch (Exception e) {
				Log.e(this.tagName, "error : " + e.getMessage());
	        }
		}
	}
	
}
