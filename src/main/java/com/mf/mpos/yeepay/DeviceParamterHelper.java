/*
 * Maps each device parameter to a fixed slot in one contiguous parameter block held by the
 * terminal, and converts between string values and the bytes of each slot. The constructor lays
 * the slots out back to back in the dinfo table. Every read or write looks up a slot there to find
 * its length, offset and encoding. Single values travel with command 0x8002, which writes at an
 * offset, and command 0x8003, which reads at an offset. The bulk methods read the whole block and
 * then decode or patch several slots at once; bulk writes send the whole block back from offset 0.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetDeviceParamsResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDeviceParamsResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.DeviceParamter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceParamterHelper {
    private static String TAG = "DeviceParamterHelper";

    /**
     * Slot table filled only by the constructor. Code that indexes an entry directly expects the
     * key to be registered, because get on an unknown key returns null and indexing that null
     * throws NullPointerException.
     */
    HashMap<DeviceParamter, int[]> dinfo = new HashMap<DeviceParamter, int[]>();

    public DeviceParamterHelper() {

		/* 存放终端参数的序列号 [长度, 序列号,type(可选，默认是字符串0，1为byte，2为short,4为int)] */
        putdinfo(DeviceParamter.DeviceParamTrmnlNo, 8);
        putdinfo(DeviceParamter.DeviceParamMerchNo, 15);
        putdinfo(DeviceParamter.DeviceParamBatchNo, 6);
        putdinfo(DeviceParamter.DeviceParamFlowNo, 6);
        putdinfo(DeviceParamter.DeviceParamSignFlag, 1);
        putdinfo(DeviceParamter.DeviceParamSettleFlag, 1);
        putdinfo(DeviceParamter.DeviceParamParamterVersion, 16);
        putdinfo(DeviceParamter.DeviceParamParamterTaskId, 8);
        putdinfo(DeviceParamter.DeviceParamSoftVersion, 11);
        putdinfo(DeviceParamter.DeviceParamSoftTaskId, 8);
        putdinfo(DeviceParamter.DeviceParamMerchNm, 60);
        putdinfo(DeviceParamter.DeviceParamDebitTotalAmount, 4, 4);
        putdinfo(DeviceParamter.DeviceParamDebitTotalCount, 4, 4);
        putdinfo(
                DeviceParamter.DeviceParamCreditTotalAmount, 4, 4);
        putdinfo(DeviceParamter.DeviceParamCreditTotalCount, 4, 4);
        putdinfo(DeviceParamter.DeviceParamSignedDate, 14);
        putdinfo(DeviceParamter.DeviceParamLastOrderPrintStatus, 1);
        putdinfo(DeviceParamter.DeviceParamMerchCode, 11);
        putdinfo(DeviceParamter.DeviceParamPosYear, 4);
        putdinfo(DeviceParamter.DeviceParamUpadteUrl, 64);
        putdinfo(DeviceParamter.DeviceParamPosDate, 14);
        putdinfo(
                DeviceParamter.DeviceParamUnconfirmRecord, 4, 4);
        putdinfo(DeviceParamter.DeviceParamTmsFlag, 1);
        putdinfo(DeviceParamter.DeviceParamPosSN, 30);
    }

    /**
     * Running offset for the next slot. Java runs field initializers before the constructor body,
     * so index is 0 when putdinfo is first called; after construction it equals the total block
     * length.
     */
    int index = 0;

    void putdinfo(DeviceParamter p, int len, int type) {
        dinfo.put(p, new int[]{len, index, type});
        index += len;
    }

    /**
     * Registers a slot of type 0, a string field.
     */
    void putdinfo(DeviceParamter p, int len) {
        putdinfo(p, len, 0);
    }

    /**
     * Sends command 0x8002 with a zero byte, the slot offset and the data. Returns true only when
     * the exchange succeeds and the first reply byte is 0. The offset is cast to short, so it must
     * fit in 16 bits.
     */
    boolean SetDeviceParams(int index, byte[] params) {
        MessageSend send = new MessageSend(0x8002);
        send.Add((byte) 0);
        send.Add((short) index);
        send.AddLL(params);

        MessageRecv retMap = MessageComm.blue_comm_prc(send);

        SetDeviceParamsResult result = new SetDeviceParamsResult();
        result.commResult = retMap.getCommRet();

        if (result.commResult == CommEnum.COMMRET.NOERROR) {
            return retMap.readByte() == 0;
        }

        return false;
    }

    /**
     * Command 0x8003. Returns null on a communication error or a non-zero status byte.
     */
    byte[] GetDeviceParams(int index, int len) {
        MessageSend send = new MessageSend(0x8003);
        send.Add((short) index);
        send.Add((short) len);

        MessageRecv retMap = MessageComm.blue_comm_prc(send);

        GetDeviceParamsResult result = new GetDeviceParamsResult();
        result.commResult = retMap.getCommRet();

        if (result.commResult == CommEnum.COMMRET.NOERROR) {
            result.bsucc = retMap.readByte() == 0;
            if (!result.bsucc) {
                return null;
            }
            byte[] b = retMap.readLLByte();
            // A shorter reply is zero-padded to len so slot decoders can index up to len. A longer
            // reply is returned unchanged.
            if (b.length < len) {
                byte[] ret = new byte[len];
                System.arraycopy(b, 0, ret, 0, b.length);
                return ret;
            }
            return b;
        }

        return null;
    }

    /**
     * Makes up to three attempts and stops at the first non-null reply. Returns null if all three
     * attempts fail.
     */
    byte[] GetDeviceParams2(int index, int len) {
        byte[] ret = null;
        int nTry = 3;
        while (nTry > 0) {
            if (ret != null) {
                break;
            }

            ret = GetDeviceParams(index, len);

            nTry--;
        }

        return ret;
    }

    /**
     * Writes value into buff at index using the slot's length and type. A type 0 value is encoded
     * by Misc and then cut or zero-padded to len: an encoding of 5 bytes placed in the 8-byte
     * TrmnlNo slot takes 5 bytes followed by 3 zeros. If StrToBytes returns null, buff is left
     * unchanged. Types 1, 2 and 4 parse value as a number and throw NumberFormatException on
     * non-numeric text.
     */
    void valtobuff(byte[] buff, int index, DeviceParamter p, String value) {
        int[] params = dinfo.get(p);
        int len = params[0];
        int type = 0;
        if (params.length > 2) {
            type = params[2];
        }

        byte[] byte0;
        byte[] d;
        switch (type) {
            case 0:
                byte0 = Misc.StrToBytes(value);
                if (byte0 != null) {
                    d = new byte[len];
                    System.arraycopy(byte0, 0, d, 0,
                            Math.min(byte0.length, len));
                    System.arraycopy(d, 0, buff, index, len);
                }
                break;
            case 1:
                buff[index] = Byte.parseByte(value);
                break;
            case 2:
                Misc.Int2ToByte(Short.parseShort(value), buff, index, 2);
                break;
            case 4:
                Misc.Int2ToByte(Integer.parseInt(value), buff, index, 4);
                break;

        }
    }

    /**
     * Places the value at the slot's own offset within a whole-block buffer. The slot must be
     * registered.
     */
    void savetobuff(byte[] buff, DeviceParamter p, String value) {
        int[] params = dinfo.get(p);
        int index = params[1];

        valtobuff(buff, index, p, value);
    }

    /**
     * Reads a slot from buff starting at index. Type 0 decodes len bytes as a string through Misc.
     * Types 1, 2 and 4 read a 1-, 2- or 4-byte integer and return it in decimal. Any other type
     * yields null.
     */
    String bufftoval(byte[] buff, int index, DeviceParamter p) {
        String ret = null;
        int[] params = dinfo.get(p);
        int len = params[0];
        int type = 0;
        if (params.length > 2) {
            type = params[2];
        }

        switch (type) {
            case 0:
                ret = Misc.BytesToStrByJniGBK(buff, index, len);
                break;
            case 1:
                ret = String.valueOf(buff[index]);
                break;
            case 2:
                ret = String.valueOf(Misc.BytesToInt(buff, index, 2));

                break;
            case 4:
                ret = String.valueOf(Misc.BytesToInt(buff, index, 4));

                break;

        }

        return ret;
    }

    String loadfrombuff(byte[] buff, DeviceParamter p) {
        int[] params = dinfo.get(p);
        int index = params[1];
        return bufftoval(buff, index, p);
    }

    byte[] GetDeviceParamsall() {
        // Requests the block from offset 0 with length index + 1. For the current table that is
        // 300 bytes, one more than the 299 the slots span.
        return GetDeviceParams2(0, index + 1);
    }

    /**
     * Writes a single slot: value is encoded into a buffer exactly the slot's length and sent at
     * the slot's offset. Unregistered keys are logged and skipped. The status returned by
     * SetDeviceParams is not reported to the caller.
     */
    public void addParameter(DeviceParamter p, String value) {
        if (!dinfo.containsKey(p)) {
            Log.e(TAG, "addParameter " + p.name());
            return;
        }

        int[] params = dinfo.get(p);
        int len = params[0];
        int index = params[1];

        byte[] r = new byte[len];

        valtobuff(r, 0, p, value);

        SetDeviceParams(index, r);
    }

    /**
     * A registered key is read as its own slot, with retries, and then decoded. For an
     * unregistered key, PosSN, PosDate and PosYear are queried from the controller, and the year
     * is the first four characters of the datetime string. Any other key, or a failed query, is
     * logged and returns null.
     */
    public String getParameter(DeviceParamter p) {
        if (!dinfo.containsKey(p)) {
            String ret = null;

            if(p == DeviceParamter.DeviceParamPosSN) {
                ReadPosInfoResult r = Controler.ReadPosInfo2();
                if (r.commResult == CommEnum.COMMRET.NOERROR) {
                    return r.sn;
                }
            } else if(p == DeviceParamter.DeviceParamPosDate) {
                GetDateTimeResult r = Controler.GetDatetime();
                if (r.commResult == CommEnum.COMMRET.NOERROR) {
                    return r.datetime;
                }
            } else if(p == DeviceParamter.DeviceParamPosYear) {
                GetDateTimeResult r = Controler.GetDatetime();
                if (r.commResult == CommEnum.COMMRET.NOERROR) {
                    return r.datetime.substring(0, 4);
                }
            }

            if(ret == null) {
                Log.e(TAG, "getParameter error " + p.name());
            }

            return ret;
        }

        int[] params = dinfo.get(p);
        int len = params[0];
        int index = params[1];

        byte[] r = GetDeviceParams2(index, len);
        if (r == null) {
            return null;
        }

        return bufftoval(r, 0, p);
    }

    /**
     * Read-modify-write. The whole block is fetched, registered keys found in values are
     * overwritten, and the block is written back from offset 0, so untouched slots keep their
     * device values. Unregistered keys are ignored. Returns 0 both when the read fails, in which
     * case nothing is written, and after the write is sent.
     */
    public int addParameters(Map<DeviceParamter, String> values) {
        byte[] olddata = GetDeviceParamsall();
        if (olddata == null) {
            return 0;
        }

        Iterator<Map.Entry<DeviceParamter, String>> iterator = values.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<DeviceParamter, String> entry = iterator.next();

            DeviceParamter p = entry.getKey();
            String value = entry.getValue();

            if (dinfo.containsKey(p)) {
                savetobuff(olddata, p, value);
            }
        }

        SetDeviceParams(0, olddata);

        return 0;
    }

    /**
     * An empty list returns an empty map without any device traffic. Registered keys are all
     * decoded from one block read and map to null if that read failed. Other keys go through
     * getParameter, one exchange each. A key listed twice is stored once.
     */
    public Map<DeviceParamter, String> getParameters(List<DeviceParamter> paramList) {
        Map<DeviceParamter, String> ret = new HashMap<DeviceParamter, String>();

        if(paramList.size() == 0) {
            return ret;
        }

        byte[] olddata = GetDeviceParamsall();

        Iterator<DeviceParamter> iterator = paramList.iterator();

        while (iterator.hasNext()) {
            DeviceParamter p = iterator.next();

            if (dinfo.containsKey(p)) {
                ret.put(p, olddata != null ? loadfrombuff(olddata, p) : null);
            } else {
                ret.put(p, getParameter(p));
            }
        }

        return ret;
    }
}
