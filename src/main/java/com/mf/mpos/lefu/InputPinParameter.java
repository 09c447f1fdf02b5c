/*
 * Carries the card number, amount and timeout for a PIN-entry request, through public fields or
 * their setters.
 */
package com.mf.mpos.lefu;

public class InputPinParameter {
	public  String cardNO,amount;
	public  long timeout;
	public InputPinParameter()
	{
		
	}
	
	public void setCardNO(String cardNO) {
		this.cardNO=cardNO;
	}
	public void setTimeout(long timeout) {
		this.timeout=timeout;
	}
	public void setAmount(String amount)
	{
		this.amount=amount;
	}
}
