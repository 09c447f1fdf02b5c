/*
 * Adds no fields; only commResult tells how the exchange ended.
 */
package com.mf.mpos.pub.result;

public class SetDeviceParamsResult extends CommResult {
}
