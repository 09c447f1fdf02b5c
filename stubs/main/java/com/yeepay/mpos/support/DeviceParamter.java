/*
 * Stand-in of the Yeepay partner type (com.yeepay.mpos.support), which can't be had: the
 * parameters that the Yeepay app keeps in the reader.
 */
package com.yeepay.mpos.support;

public enum DeviceParamter {
	DeviceParamTrmnlNo, DeviceParamMerchNo, DeviceParamBatchNo, DeviceParamFlowNo,
	DeviceParamSignFlag, DeviceParamSettleFlag, DeviceParamParamterVersion,
	DeviceParamParamterTaskId, DeviceParamSoftVersion, DeviceParamSoftTaskId, DeviceParamMerchNm,
	DeviceParamDebitTotalAmount, DeviceParamDebitTotalCount, DeviceParamCreditTotalAmount,
	DeviceParamCreditTotalCount, DeviceParamSignedDate, DeviceParamLastOrderPrintStatus,
	DeviceParamMerchCode, DeviceParamPosYear, DeviceParamUpadteUrl, DeviceParamPosDate,
	DeviceParamUnconfirmRecord, DeviceParamTmsFlag, DeviceParamPosSN
}
