/*
 * Holds process-wide session state: the session id, the client address, the TCP server host and
 * port received at login, the current room number, and lists for chat messages and locations.
 * Callers reach it through getInstance. setLoginOK and setLoginFAIL change the login state, while
 * setFindRoomOK, setFindRoomFAIL and exitRoom keep the room number and chatting flag in step. It
 * also offers a static Base64 encoder that uses reflection.
 */
package hn.mayak.freeting.global;

import hn.mayak.freeting.msgadapter.ChatMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class RdValue {

	private static RdValue _instance = null;  
	private String pcip;   //접속한 클라이언트의 주소
	private String mSID;  //세션 아이디
	private String tcpaServer;
	private int tcpaPort;
	
	private String mRoomNo;
	
	private boolean bLogin;
	private boolean bChatting;
	
	public ArrayList<ChatMessage> mArrChatting; 
	public ArrayList<LocalList> mArrLoc = new ArrayList<LocalList>();
	
	private RdValue(){
			mSID = "";
			pcip = "";
			tcpaServer = "";
			tcpaPort = 0;
			mRoomNo = "";
			bLogin = false;
			bChatting = false;
			mArrChatting = new ArrayList<ChatMessage>();
		}	
	
	/**
	 * Synchronized so that two threads calling at the same time on first use cannot build two
	 * instances. Every later call returns the same object.
	 */
	public static synchronized RdValue getInstance(){
		if ( _instance == null ){
			_instance = new RdValue();
		}
		return _instance;
	}
	
	public String getSID(){
		return mSID;
	}
	
	public boolean isLogin(){
		return bLogin;
	}
	
	public boolean isChatting(){
		 return bChatting;
	}
	
	public void setLoginOK(String sid,String ip,String tServer, String tPort){
		mSID = sid;
		pcip = ip;
		tcpaServer = tServer;
		// parseInt throws NumberFormatException on a port such as "80a". By then the id, address
		// and server fields are already overwritten, while bLogin keeps its previous value.
		tcpaPort = Integer.parseInt(tPort);
		bLogin = true;
	}
	
	/**
	 * Clears only the id, the address and the flag. The server host, port and room fields keep
	 * their values.
	 */
	public void setLoginFAIL(){
		mSID = "";
		pcip = "";
		bLogin = false;
	}
	
	public void setFindRoomOK(String room){
		mRoomNo = room;
		bChatting = true;
	}
	
	public void setFindRoomFAIL(){
		mRoomNo = "";
		bChatting = false;
	}
	
	public void exitRoom(){
		mRoomNo = "";
		bChatting = false;
	}
	
	public String getRoomNo(){
		return mRoomNo;
	}
	
	public void setIP(String ip){
		pcip = ip;
	}
	
	public String getIP(){
		return pcip;
	}
	
	public String getTcpaServer(){
		return tcpaServer;
	}
	
	public int getTcpaPort(){
		return tcpaPort;
	}
	
	public String getLat(){
		return "";
	}
	
	public String getLon(){
		return "";
	}
	
	// Encodes through commons-codec looked up by reflection; returns null if unavailable.
	public static byte[] encodeBase64(byte[] binaryData) {
        byte[] buf = null;
        try {
            Class Base64 = Class
                    .forName("org.apache.commons.codec.binary.Base64");
            Class[] parameterTypes = new Class[] { byte[].class };
            Method encodeBase64 = Base64
                    .getMethod("encodeBase64", parameterTypes);
            // encodeBase64 is static, so invoke ignores the Class object passed as the receiver.
            buf = (byte[]) encodeBase64.invoke(Base64,
                    new Object[] { binaryData });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }
	
	
}
