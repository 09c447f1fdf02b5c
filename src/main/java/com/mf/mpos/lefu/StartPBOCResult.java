/*
 * Holds the IC card data bytes for a PBOC start; getPwdData returns null in every case.
 */
package com.mf.mpos.lefu;

public class StartPBOCResult {
	
	public byte[]getPwdData()
	{
		return null;
	}
	public StartPBOCResult(){
		
	}
	byte[] icdata = null;
	public void setICCardData(byte[]data)
	{
		icdata=data;
	}
	public byte[]getICCardData()
	{
		return icdata;
	}
}
