/*
 * Holds the track2, expireData and panSerial strings from an EMV process; the setters store them
 * and the getters return them unchanged.
 */
package com.mf.mpos.lefu;

public class  MPosEMVProcessResult {
	
	String track2,expireData,panSerial;
	
	public MPosEMVProcessResult()
	{
		 
	}
	
	public void setTrack2(String string)
	{
		track2=string;
	}
	public void setExpireData(String string)
	{
		expireData=string;
	}
	public void setPanSerial(String string)
	{
		panSerial=string;
	}
	public String getTrack2()
	{
		return track2;
	}
	public String getExpireData()
	{
		return expireData;
	}
	public String getPanSerial()
	{
		return panSerial;
	}
}
