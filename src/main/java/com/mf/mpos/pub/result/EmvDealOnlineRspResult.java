/*
 * Carries the card's verdict on the issuer answer from EmvDealOnlineRsp.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvDealOnlineRspResult extends CommResult {
	public CommEnum.EMVDEALONLINERSP authResult;
}
