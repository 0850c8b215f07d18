/*
 * Pairs a location name with its index number, both read back through getters.
 */
package hn.mayak.freeting.global;

public class LocalList {
	int mNum = 0;
	String mLocalName = null;

	public LocalList(String loc,int index){
		mNum = index;
		mLocalName = loc;
	}

	public int getNum(){
		return mNum;
	}

	public String getLocName(){
		return mLocalName;
	}
}
