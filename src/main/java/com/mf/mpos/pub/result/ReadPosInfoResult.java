/*
 * Holds device information fields; model defaults to "MP60" until a caller overwrites it.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult extends CommResult {
	public String sn;

	public CommEnum.POSSTATUS initStatus;
	public byte btype;
	public String model = "MP60";
	public String posVer;
	public String dataVer;
    public String customInfo;
}
