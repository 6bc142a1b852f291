/*
 * Holds one programme record parsed from the EPG text as five public strings, and can copy them
 * into a Bundle.
 */
package ie.valvovo.ftv01;

import android.os.Bundle;

public class EpgProg 
{
	public String code;
	public String chanName;
	public String times;
	public String progName;
	public String progDetails;
	
	public EpgProg(String code, String chanName, String times, String progName, String details)
	{
		this.code = code;
		this.chanName = chanName;
		this.times = times;
		this.progName = progName;
		this.progDetails = details;
	}
	
	/**
	 * Bundle keys match the field names, so a reader must use these same five strings.
	 */
	public Bundle getAsBundle()
	{
		Bundle bundleProg = new Bundle();
		bundleProg.putString("code", this.code);
		bundleProg.putString("chanName", this.chanName);
		bundleProg.putString("times", this.times);
		bundleProg.putString("progName", this.progName);
		bundleProg.putString("progDetails", this.progDetails);
		return bundleProg;
	}
}
