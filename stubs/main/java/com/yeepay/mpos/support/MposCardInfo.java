/*
 * Stand-in of the Yeepay partner type (com.yeepay.mpos.support), which can't be had: the card
 * that a read hands to the Yeepay app.
 */
package com.yeepay.mpos.support;

/**
 * Holds one card read's fields as plain get/set pairs with no checks; the getters return the
 * stored arrays themselves.
 */
public class MposCardInfo {
	private boolean iCCard;
	private String account;
	private byte[] track2Data;
	private byte[] track3Data;
	private byte[] icTag55Data;
	private byte[] icAID;
	private String icAPPLAB;
	private String icAPPNM;
	private byte[] icATC;
	private String icCardExpDate;
	private String icCardSeqNumber;
	private byte[] icTVR;
	private byte[] icTSI;
	private byte[] icTC;

	public boolean isICCard() {
		return iCCard;
	}

	public void setICCard(boolean iCCard) {
		this.iCCard = iCCard;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public byte[] getTrack2Data() {
		return track2Data;
	}

	public void setTrack2Data(byte[] track2Data) {
		this.track2Data = track2Data;
	}

	public byte[] getTrack3Data() {
		return track3Data;
	}

	public void setTrack3Data(byte[] track3Data) {
		this.track3Data = track3Data;
	}

	public byte[] getIcTag55Data() {
		return icTag55Data;
	}

	public void setIcTag55Data(byte[] icTag55Data) {
		this.icTag55Data = icTag55Data;
	}

	public byte[] getIcAID() {
		return icAID;
	}

	public void setIcAID(byte[] icAID) {
		this.icAID = icAID;
	}

	public String getIcAPPLAB() {
		return icAPPLAB;
	}

	public void setIcAPPLAB(String icAPPLAB) {
		this.icAPPLAB = icAPPLAB;
	}

	public String getIcAPPNM() {
		return icAPPNM;
	}

	public void setIcAPPNM(String icAPPNM) {
		this.icAPPNM = icAPPNM;
	}

	public byte[] getIcATC() {
		return icATC;
	}

	public void setIcATC(byte[] icATC) {
		this.icATC = icATC;
	}

	public String getIcCardExpDate() {
		return icCardExpDate;
	}

	public void setIcCardExpDate(String icCardExpDate) {
		this.icCardExpDate = icCardExpDate;
	}

	public String getIcCardSeqNumber() {
		return icCardSeqNumber;
	}

	public void setIcCardSeqNumber(String icCardSeqNumber) {
		this.icCardSeqNumber = icCardSeqNumber;
	}

	public byte[] getIcTVR() {
		return icTVR;
	}

	public void setIcTVR(byte[] icTVR) {
		this.icTVR = icTVR;
	}

	public byte[] getIcTSI() {
		return icTSI;
	}

	public void setIcTSI(byte[] icTSI) {
		this.icTSI = icTSI;
	}

	public byte[] getIcTC() {
		return icTC;
	}

	public void setIcTC(byte[] icTC) {
		this.icTC = icTC;
	}
}
