/*
 * Stand-in of the Yeepay partner interface (com.yeepay.mpos.support), which can't be had: the
 * card reader as the Yeepay app calls it. Only the members that this SDK implements.
 */
package com.yeepay.mpos.support;

public interface MPosCardReader {
	void readCard(long amount, int timeout, MposCardListener listener);

	/**
	 * The issuer's answer: the response code ("00" approves), scripts 71 and 72, and the
	 * authentication data 91.
	 */
	void emvSecondIssuance(String responseCode, byte[] script71, byte[] script72, byte[] authData91);

	void cancel();

	void setReadCardMsg(String msg);

	void setInputPinMsg(String msg);
}
