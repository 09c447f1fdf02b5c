/*
 * From OpenCardReader; an unlisted reply code leaves cardType null, with OTHERERR.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class OpenCardReaderResult extends CommResult {
	public CommEnum.SWIPECARDTYPE cardType;
}
