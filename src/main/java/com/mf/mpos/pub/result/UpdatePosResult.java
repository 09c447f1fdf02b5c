/*
 * Carries the outcome of a device update step. isComplete holds only when communication succeeded,
 * rescode is SUCC, resstatus is END and bUpdateSucc is true.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class UpdatePosResult extends CommResult {
	public CommEnum.UPDATESTATUS resstatus;
	public CommEnum.UPDATERESCODE rescode;
	public boolean bUpdateSucc;
	public byte[] info;

	public boolean isComplete() {
		return commResult == CommEnum.COMMRET.NOERROR
				&& rescode == CommEnum.UPDATERESCODE.SUCC
				&& resstatus == CommEnum.UPDATESTATUS.END && bUpdateSucc == true;
	}

	/**
	 * Communication errors come first. A finished SUCC/END step with bUpdateSucc false reads as a
	 * check error, and every other case joins both display names.
	 */
	public String getErrorMsg() {
		if (commResult != CommEnum.COMMRET.NOERROR) {
			return "通讯失败:" + commResult.toDisplayName();
		}
		if (rescode == CommEnum.UPDATERESCODE.SUCC && resstatus == CommEnum.UPDATESTATUS.END) {
			if (bUpdateSucc)
				return "升级成功";
			else
				return "校验错误";
		}
		return rescode.toDisplayName() + " " + resstatus.toDisplayName();
	}
}
