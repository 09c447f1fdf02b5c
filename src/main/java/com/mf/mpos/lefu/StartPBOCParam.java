/*
 * Collects the date, time, transaction type, amounts, card-type flags and online flag used to
 * start a PBOC transaction; every field is public and also has a plain setter.
 */
package com.mf.mpos.lefu;

public class StartPBOCParam {
	
	public String date, time;
	/**
	 * Boxed, so it stays null until setTransactionType is called, unlike the boolean flags, which
	 * default to false.
	 */
	public Byte transactionType;
	public String authorizedAmount,otherAmount;
	public boolean forbidContactCard, forbidContactlessCard, forbidMagicCard,forceOnline;
	public StartPBOCParam(){
		
	}
	
	public void setDate(String strDate)
	{
		this.date=strDate;
	}
	public void setTime(String strTime)
	{
		this.time=strTime;
	}
	public void setTransactionType(byte type){
		this.transactionType=type;
	}
	public void setAuthorizedAmount(String strAmount){
		this.authorizedAmount=strAmount;
	}
	public void setForbidContactCard(boolean b){
		 this.forbidContactCard=b;
	}
	public void setForbidContactlessCard(boolean b){
		this.forbidContactlessCard=b;
	}
	public void setForbidMagicCard(boolean b){
		this.forbidMagicCard=b;
	}
	public void setForceOnline(boolean b){
		this.forceOnline=b;
	}
	
	public void setOtherAmount(String strOther)
	{
		this.otherAmount=strOther;
	}
}
