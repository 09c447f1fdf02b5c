package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Adapts Controler card-reading calls to the MPosCardReader interface.
 */
public class MPosCardReadermf implements MPosCardReader {

    public static String TAG = "MPosCardReadermf";

    @Override
    public void cancel() {
        Controler.CancelComm();
    }

    /**
     * Packs tags 71 and 72 (issuer scripts) and tag 91 (issuer authentication data) into one TLV
     * buffer. The online response counts as approved only when arg0 is "00". All three byte arrays
     * must be non-null, and their TLV total must fit in 1024 bytes.
     */
    @Override
    public void emvSecondIssuance(String arg0, byte[] arg1, byte[] arg2,
                                  byte[] arg3) {
        byte[] outBuff = new byte[1024];
        int outBuffOff = 0;
        outBuffOff += Misc.packTlv(outBuff, outBuffOff,
                EmvTagDef.EMV_TAG_71_ISS_RMTF,
                EmvTagDef.EMV_TAG_71_ISS_RMTF.length, arg1, arg1.length);

        outBuffOff += Misc.packTlv(outBuff, outBuffOff,
                EmvTagDef.EMV_TAG_72_ISS_RMTF,
                EmvTagDef.EMV_TAG_72_ISS_RMTF.length, arg2, arg2.length);

        outBuffOff += Misc.packTlv(outBuff, outBuffOff,
                EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT,
                EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT.length, arg3, arg3.length);

        Controler.EmvDealOnlineRsp(arg0.equals("00"), outBuff, outBuffOff);

        // Ends the EMV session after the online response, whether it was approved or declined.
        Controler.EndEmv();
    }

    /**
     * Turns 'D' field separators, as used in EMV track-2 equivalent data, into '='. getBytes uses
     * the platform default charset.
     */
    byte[] catdtrack(String track) {
        track = track.replace("D", "=");

        return track.getBytes();
    }

    /**
     * Repeats the read for as long as the reader reports CHECKERR. Any other outcome, including a
     * communication error, ends the loop.
     */
    OpenCardReaderResult OpenCardReader(long amount, int timeout) {
        OpenCardReaderResult result = null;

        while (result == null) {
            result = Controler.OpenCardReader(readcardmsg, amount, timeout,
                    CommEnum.OPENCARDTYPE.COMBINED, pinmsg);

            if (result.commResult.equals(CommEnum.COMMRET.NOERROR) && result.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR)) {
                // Track check failed: retry the read
                Log.w(TAG, "OpenCardReader + CommEnum.SWIPECARDTYPE.CHECKERR");
                result = null;
                continue;
            }

            break;
        }

        return result;
    }

    /**
     * Reassigned on every readCard, so an object already handed to a listener is not modified by a
     * later read.
     */
    MposCardInfo r = null;

    @Override
    public void readCard(final long amount, int timeout,
                         final MposCardListener listener) {

        // Resets the terminal before the listener is told a read is starting.
        Controler.ResetPos();

        listener.notifyReadCard();

        r = new MposCardInfo();

        OpenCardReaderResult result = OpenCardReader(amount, timeout);
        if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.failReadCard();
        } else {
            if(result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
                ReadMagcardResult result1 = Controler
                        .ReadMagcard(
                                CommEnum.READCARDTRACK.COMBINED_N,
                                CommEnum.PANMASK.NOMASK);

                r.setICCard(false);

                if (result1.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    r.setAccount(result1.sPan);
                    r.setTrack2Data(catdtrack(result1.sTrack2));
                    r.setTrack3Data(catdtrack(result1.sTrack3));

                    listener.readCardSuccess(r);
                } else {
                    listener.failReadCard();
                }

            } else if(result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                // Starts a full EMV sale with a forced online decision, e-cash forbidden, and an
                // other-amount of 0.
                StartEmvResult resultStartEmv = Controler
                        .StartEmv(
                                amount,
                                0L,
                                CommEnum.TRANSTYPE.FUNC_SALE,
                                CommEnum.ECASHPERMIT.FORBIT,
                                CommEnum.EMVEXECTYPE.FULL,
                                CommEnum.FORCEONLINE.YES);

                r.setICCard(true);

                if (!resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    listener.failReadCard();
                    Controler.EndEmv();
                } else if (resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
                        || resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
                    listener.failReadCard();
                    Controler.EndEmv();
                } else {
                    List<byte[]> tags = new ArrayList<byte[]>();

                    tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
                    tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
                    tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
                    tags.add(EmvTagDef.EMV_TAG_4F_IC_AID);
                    tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);


                    tags.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
                    tags.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
                    tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
                    tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
                    tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
                    tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
                    tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);

                    tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
                    tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
                    tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
                    tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
                    tags.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
                    tags.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
                    tags.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
                    tags.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);

                    tags.add(EmvTagDef.EMV_TAG_82_IC_AIP);
                    tags.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
                    tags.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
                    tags.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);
                    tags.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
                    tags.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);
                    tags.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
                    tags.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);
                    tags.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);
                    tags.add(EmvTagDef.EMV_TAG_9F63_TM_BIN);
                    tags.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);

                    GetEmvDataResult getResult = Controler.GetEmvData(tags);

                    if (getResult.commResult != CommEnum.COMMRET.NOERROR) {
                        listener.failReadCard();
                        Controler.EndEmv();
                    } else {

                        Vector<EmvTlvData> emvd = new Vector<EmvTlvData>();
                        Misc.unPackTlv(emvd, getResult.tlvData,
                                getResult.tlvData.length);

                        // The raw TLV reply is kept as field 55 data, including tags that the loop
                        // below does not map.
                        r.setIcTag55Data(getResult.tlvData);

                        for (EmvTlvData i : emvd) {
                            if (i.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN)) {
                                r.setAccount(i.datahex2asc(true));
                            } else if (i.isTag(EmvTagDef.EMV_TAG_4F_IC_AID)) {// IC卡AID
                                r.setIcAID(i.data);
                            } else if (i.isTag(EmvTagDef.EMV_TAG_50_IC_APPLABEL)) {// IC卡应用标签
                                r.setIcAPPLAB(i.data2asc());
                            } else if (i.isTag(EmvTagDef.EMV_TAG_9F12_IC_APNAME)) {// IC卡应用名称
                                r.setIcAPPNM(i.data2asc());
                            } else if (i.isTag(EmvTagDef.EMV_TAG_9F36_IC_ATC)) {// IC卡应用交易计数器 ATC
                                r.setIcATC(i.data);
                            } else if (i.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE)) {// 应用失效日期
                                r.setIcCardExpDate(i.datahex2asc());
                            } else if (i.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN)) {// IC卡序列号
                                r.setIcCardSeqNumber(i.datahex2asc());
                            } else if (i.isTag(EmvTagDef.EMV_TAG_95_TM_TVR)) {// IC卡应用TVR
                                r.setIcTVR(i.data);
                            } else if (i.isTag(EmvTagDef.EMV_TAG_9B_TM_TSI)) {// IC卡应用TSI
                                r.setIcTSI(i.data);
                            } else if (i.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA)) {// IC卡应用磁道二等效数据
                                r.setTrack2Data(catdtrack(i.datahex2asc(true)));
                            } else if (i.isTag(EmvTagDef.EMV_TAG_9F26_IC_AC)) {// IC卡应用密文
                                r.setIcTC(i.data);
                            }
                        }

                        // The session stays open for the online response; emvSecondIssuance ends it.
                        listener.readCardSuccess(r);
                    }

                }
            } else if(result.cardType == CommEnum.SWIPECARDTYPE.USERCACEL) {
                listener.cancelReadCard();
            }else {
                Log.w(TAG, result.cardType.name());
                listener.failReadCard();
            }
        }
    }

    /**
     * Passed to OpenCardReader as the PIN prompt. The default is empty.
     */
    String pinmsg = "";

    @Override
    public void setInputPinMsg(String msg) {
        pinmsg = msg;
    }

    /**
     * Prompt shown on the reader during OpenCardReader. The setter affects only reads started
     * after it is called.
     */
    String readcardmsg = "消费";

    @Override
    public void setReadCardMsg(String msg) {
        readcardmsg = msg;
    }
}
