/*
 * Holds the StartEmv reply byte, converted into execResult by UpayPub.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class StartEmvResult extends CommResult {
	public CommEnum.STARTEMVRESULT execResult;
}
