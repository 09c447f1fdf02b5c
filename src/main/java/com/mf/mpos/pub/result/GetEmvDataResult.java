package com.mf.mpos.pub.result;

/**
 * tlvData holds the requested tags that the card has, as BER-TLV.
 */
public class GetEmvDataResult extends CommResult {
	public byte[] tlvData;
}
