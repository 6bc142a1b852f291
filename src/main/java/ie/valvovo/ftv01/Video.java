/*
 * Plain holder for one channel's code, icon address and now/next programme text, which getAsBundle
 * packs into a Bundle of strings for passing between screens.
 */
package ie.valvovo.ftv01;

import android.os.Bundle;

import java.net.URI;

public class Video {
	public String code;
	public URI icon;
	public String nowInfo;
	public String nowDetails;
	public String nextInfo;

    public Video(String aCode, URI aicon, String anowInfo, String anowDetails, String anextInfo) {
    	code = aCode;
    	icon = aicon;
    	nowInfo = anowInfo;
    	nowDetails = anowDetails;
    	nextInfo = anextInfo;
    }

public Bundle getAsBundle() {
	Bundle b = new Bundle();
	b.putString("code", code);
	// icon must be non-null, or toString throws.
	b.putString("icon", icon.toString());
	b.putString("nowInfo", nowInfo);
	b.putString("newDetails", nowDetails);
	b.putString("nextInfo", nextInfo);
	return b;
}

  }
