/*
 * A result that holds only a success flag beside commResult.
 */
package com.mf.mpos.pub.result;

public class GetDeviceParamsResult extends CommResult {
	public boolean bsucc;
}
