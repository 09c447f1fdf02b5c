package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * How the exchange with the reader ended; the other fields of a result hold only with NOERROR.
 */
public class CommResult {
	public CommEnum.COMMRET commResult;
}
