/*
 * Holds the reader's clock from GetDatetime, read as seven BCD bytes.
 */
package com.mf.mpos.pub.result;

public class GetDateTimeResult extends CommResult {
	/**
	 * yyyyMMddHHmmss
	 */
	public String datetime;
}
