/*
 * Implements card reading for a payment terminal on top of the Controler API. readCard resets the
 * terminal and opens the reader for both swiped and chip cards. It then either reads the magnetic
 * tracks, or runs an EMV transaction forced online and collects chip tags into an MposCardInfo
 * that is handed to the listener. After a successful chip read the EMV session stays open so that
 * emvSecondIssuance can deliver the host response and scripts and then close it; the failure paths
 * close the session themselves. Prompt texts set through the two setters are kept in fields and
 * used by every later read.
 */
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

public class MPosCardReadermf implements MPosCardReader {

    public static String TAG = "MPosCardReadermf";

    @Override
    public void cancel() {
        Controler.CancelComm();
    }

    /**
     * Packs tags 71 and 72 (issuer scripts) and tag 91 (issuer authentication data) into one TLV
     * buffer. The online response counts as approved only when responseCode is "00". All three
     * byte arrays must be non-null, and their TLV total must fit in 1024 bytes.
     */
    @Override
    public void emvSecondIssuance(String responseCode, byte[] script71, byte[] script72,
                                  byte[] authData91) {
        byte[] outBuff = new byte[1024];
        int outBuffOff = 0;
        // packTlv returns the number of bytes it wrote. Adding that to outBuffOff places the three
        // TLVs back to back in the order 71, 72, 91, and outBuffOff ends as the total length
        // passed to the controller.
        outBuffOff += Misc.packTlv(outBuff, outBuffOff,
                EmvTagDef.EMV_TAG_71_ISS_RMTF,
                EmvTagDef.EMV_TAG_71_ISS_RMTF.length, script71, script71.length);

        outBuffOff += Misc.packTlv(outBuff, outBuffOff,
                EmvTagDef.EMV_TAG_72_ISS_RMTF,
                EmvTagDef.EMV_TAG_72_ISS_RMTF.length, script72, script72.length);

        outBuffOff += Misc.packTlv(outBuff, outBuffOff,
                EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT,
                EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT.length, authData91, authData91.length);

        // A null responseCode throws NullPointerException here. EndEmv then closes the session
        // that readCard left open after a successful chip read.
        Controler.EmvDealOnlineRsp(responseCode.equals("00"), outBuff, outBuffOff);

        Controler.EndEmv();
    }

    /**
     * Converts a track string to bytes after replacing every 'D' with '=', so a chip track-2
     * equivalent such as "...D2512..." gets the '=' separator used on a swiped track. getBytes
     * uses the platform default charset.
     */
    byte[] catdtrack(String track) {
        track = track.replace("D", "=");

        return track.getBytes();
    }

    /**
     * Opens the reader in combined mode with the current prompts. It loops while the exchange
     * succeeds but reports a track check error, so a bad swipe is retried with no limit. Any other
     * result, including a communication error, is returned at once.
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
     * Recreated on each readCard call and filled as the read proceeds. The listener receives this
     * same object.
     */
    MposCardInfo cardInfo = null;

    @Override
    public void readCard(final long amount, int timeout,
                         final MposCardListener listener) {

        // The terminal is reset before the listener is notified, so each read starts after a
        // reset.
        Controler.ResetPos();

        listener.notifyReadCard();

        cardInfo = new MposCardInfo();

        OpenCardReaderResult result = OpenCardReader(amount, timeout);
        // A communication failure while opening the reader ends the read with failReadCard,
        // without checking the card type.
        if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            listener.failReadCard();
        } else {
            if(result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
                // Reads the combined tracks with PANMASK.NOMASK, so the account number arrives
                // unmasked. The card is marked non-IC even when this read then fails.
                ReadMagcardResult magResult = Controler
                        .ReadMagcard(
                                CommEnum.READCARDTRACK.COMBINED_N,
                                CommEnum.PANMASK.NOMASK);

                cardInfo.setICCard(false);

                if (magResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    cardInfo.setAccount(magResult.sPan);
                    cardInfo.setTrack2Data(catdtrack(magResult.sTrack2));
                    cardInfo.setTrack3Data(catdtrack(magResult.sTrack3));

                    listener.readCardSuccess(cardInfo);
                } else {
                    listener.failReadCard();
                }

            } else if(result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                // Starts an EMV sale for amount with an other amount of 0, electronic cash
                // forbidden, the full flow and online forced.
                StartEmvResult resultStartEmv = Controler
                        .StartEmv(
                                amount,
                                0L,
                                CommEnum.TRANSTYPE.FUNC_SALE,
                                CommEnum.ECASHPERMIT.FORBIT,
                                CommEnum.EMVEXECTYPE.FULL,
                                CommEnum.FORCEONLINE.YES);

                cardInfo.setICCard(true);

                // On a communication error or a REJECT or FAIL verdict, the session is ended here
                // because no second issuance will follow.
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

                    // The controller returns the requested values as one TLV buffer. That buffer
                    // is stored whole and is also parsed below for the fields MposCardInfo holds.
                    GetEmvDataResult getResult = Controler.GetEmvData(tags);

                    if (getResult.commResult != CommEnum.COMMRET.NOERROR) {
                        listener.failReadCard();
                        Controler.EndEmv();
                    } else {

                        Vector<EmvTlvData> emvd = new Vector<EmvTlvData>();
                        Misc.unPackTlv(emvd, getResult.tlvData,
                                getResult.tlvData.length);

                        // The unparsed buffer is stored, so the tag 55 data holds every tag the
                        // terminal returned, including tags that are not copied into separate
                        // fields below.
                        cardInfo.setIcTag55Data(getResult.tlvData);

                        // Tags matched by no branch stay only in the tag 55 data. The track-2
                        // equivalent goes through catdtrack like a swiped track, and the 9F26
                        // cryptogram is stored with setIcTC.
                        for (EmvTlvData tlv : emvd) {
                            if (tlv.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN)) {
                                cardInfo.setAccount(tlv.datahex2asc(true));
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_4F_IC_AID)) {// IC卡AID
                                cardInfo.setIcAID(tlv.data);
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_50_IC_APPLABEL)) {// IC卡应用标签
                                cardInfo.setIcAPPLAB(tlv.data2asc());
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_9F12_IC_APNAME)) {// IC卡应用名称
                                cardInfo.setIcAPPNM(tlv.data2asc());
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_9F36_IC_ATC)) {// IC卡应用交易计数器 ATC
                                cardInfo.setIcATC(tlv.data);
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE)) {// 应用失效日期
                                cardInfo.setIcCardExpDate(tlv.datahex2asc());
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN)) {// IC卡序列号
                                cardInfo.setIcCardSeqNumber(tlv.datahex2asc());
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_95_TM_TVR)) {// IC卡应用TVR
                                cardInfo.setIcTVR(tlv.data);
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_9B_TM_TSI)) {// IC卡应用TSI
                                cardInfo.setIcTSI(tlv.data);
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA)) {// IC卡应用磁道二等效数据
                                cardInfo.setTrack2Data(catdtrack(tlv.datahex2asc(true)));
                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_9F26_IC_AC)) {// IC卡应用密文
                                cardInfo.setIcTC(tlv.data);
                            }
                        }

                        // The session stays open for the online response; emvSecondIssuance ends it.
                        listener.readCardSuccess(cardInfo);
                    }

                }
            } else if(result.cardType == CommEnum.SWIPECARDTYPE.USERCACEL) {
                // A user cancel reported by the reader goes to cancelReadCard instead of
                // failReadCard.
                listener.cancelReadCard();
            }else {
                // Any other card type is logged by name and reported as a failure.
                Log.w(TAG, result.cardType.name());
                listener.failReadCard();
            }
        }
    }

    /**
     * PIN prompt passed to OpenCardReader on each read. It is empty until setInputPinMsg replaces
     * it.
     */
    String pinmsg = "";

    @Override
    public void setInputPinMsg(String msg) {
        pinmsg = msg;
    }

    /**
     * Read-card prompt passed to OpenCardReader. A new value from setReadCardMsg takes effect at
     * the next readCard call.
     */
    String readcardmsg = "消费";

    @Override
    public void setReadCardMsg(String msg) {
        readcardmsg = msg;
    }
}
