package com.rentanix.rat;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil 
{	
	
	private static SecretKey key;
    private static IvParameterSpec iv;	
    
    public static String encrypt(String strToEncrypt)
    {
    	String encrypted = null;
        try {
            Cipher ecipher = Cipher.getInstance("DESede/CFB8/NoPadding");   

            // the key is zero-padded up to the 24 bytes DESede needs
            byte[] keyBytes = new byte[24];
            for (int i = 0; i < keyString.length() && i < keyBytes.length; i++)
            {
                keyBytes[i] = (byte) keyString.charAt(i);
            }

            key = new SecretKeySpec(keyBytes, "DESede");
            iv = new IvParameterSpec(ivString.getBytes());
            
            ecipher.init(Cipher.ENCRYPT_MODE, key, iv);

            if (strToEncrypt == null)
			{
				encrypted = null;
            } 
			else
			{
                // Encode the string into bytes using utf-8
                byte[] utf8 = strToEncrypt.getBytes("UTF8");
                // Encrypt
                byte[] enc = ecipher.doFinal(utf8);

                // Encode bytes to base64 to get a string
                encrypted = new String(Base64.encode(enc, Base64.URL_SAFE), "UTF-8");
                LogUtil.getInstance().privateLog("encrypt result:" + encrypted);					
                        
            }
        } 
        catch (Exception e) 
		{
            // an error occurred here...
        	LogUtil.getInstance().privateErrorLog("encrypt error : " + e.getMessage());
        	encrypted = null;
        }

    	return encrypted;    	
    }
    
    public static String decrypt(String strToDecrypt)
    {
    	String decrypted = null;
        try {
            byte[] keyBytes = new byte[24];
            for (int i = 0; i < keyString.length() && i < keyBytes.length; i++)
            {
                keyBytes[i] = (byte) keyString.charAt(i);
            }

            key = new SecretKeySpec(keyBytes, "DESede");
            iv = new IvParameterSpec(ivString.getBytes());
			
			Cipher dcipher = Cipher.getInstance("DESede/CFB8/NoPadding");
			dcipher.init(Cipher.DECRYPT_MODE, key, iv);

			if (strToDecrypt == null)
			{
                
                decrypted = null;
                
            } else
			{
                byte[] dec = Base64.decode(strToDecrypt.getBytes(), Base64.URL_SAFE);
				// decrypt
                byte[] utf8 = dcipher.doFinal(dec);

                // Decode using utf-8
                decrypted = new String(utf8, "UTF8");
                LogUtil.getInstance().privateLog("decrypt result:" + decrypted);							
            }			
        }
        catch (Exception e)
        {
            LogUtil.getInstance().privateErrorLog("decrypt error : " + e.getMessage());
            decrypted = null;
        }
		
        return decrypted;
    } 
	
	
	private static String keyString = "CRYPT_KEY_PLACEHOLDER";
	private static String ivString = "IV_VALUE";
}
