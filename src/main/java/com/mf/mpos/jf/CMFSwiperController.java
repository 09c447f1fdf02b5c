/*
 * Maps a swiper-style callback API onto Controler and raw MessageComm commands, reporting outcomes
 * through CMFSwiperStateChangedListener. A caller connects over audio or Bluetooth, sets the
 * amount with setAmount, then calls startCSwiper. startCSwiper opens the reader and branches on
 * the card type: a magnetic card is read with command 0x8005, and an IC card runs EMV and is read
 * with command 0x8006. After a successful IC read the EMV session stays open until
 * sendOnlineProcessResult passes on the issuer data and ends it. onError codes are 1 for
 * communication, 2 for magnetic read status, 3 for EMV reject or fail, 4 for other card results
 * and 5 for online authorisation failure.
 */
package com.mf.mpos.jf;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;

public class CMFSwiperController {
    String TAG = "CMFSwiperController";
    Context cxt = null;

    long amount = 0L;
    String amountDescribe = null;
    String currencyCode = null;
    CommEnum.TRANSTYPE transactionType;


CMFSwiperStateChangedListener listener;

/**
 * Installs plug and unplug forwarding on the static Controler.listener, so the most recently built
 * controller receives those events.
 */
public CMFSwiperController(Context context,
			CMFSwiperStateChangedListener cSwiperListener) {
		listener=cSwiperListener;
		cxt = context;
		Controler.listener =new Controler.IControlerListener() {
			
			@Override
			public void device_Plugout(String paramString) {
				Log.i(TAG, "listener device_Plugout " + paramString);
				listener.onDeviceUnplugged();
			}
			
			@Override
			public void device_Plugin(String paramString) {
				Log.i(TAG, "listener device_Plugin " + paramString);
				listener.onDevicePlugged();
			}
		};
}

public void restartCSwiper() {
	Controler.ResetPos();
}

public void stopCSwiper() {
	Controler.CancelComm();
}

/**
 * Command 0x8007 returns the KSN as 20 then 16 characters, 36 in all, the same length the card
 * reads take. On failure it reports error 1 and returns an empty string without calling
 * onGetKsnCompleted.
 */
public String getCSwiperKsn() {
	MessageSend send = new MessageSend(0x8007);
	MessageRecv ret = MessageComm.blue_comm_prc(send);
	CommEnum.COMMRET commRet = ret.getCommRet();
	if (commRet == CommEnum.COMMRET.NOERROR) {
		String ksn = ret.readString(20);
		ksn = ksn + ret.readString(16);
		listener.onGetKsnCompleted(ksn);
		return ksn;
	} else {
		listener.onError(1, commRet.toDisplayName());
	}
	
	return "";
}


/**
 * amount must parse as a long or Long.parseLong throws NumberFormatException. amount and
 * transactionType feed OpenCardReader and StartEmv, so this must run before startCSwiper.
 */
public void setAmount(String amount, String amountDescribe,
		String currencyCode, CommEnum.TRANSTYPE transactionType) {
	this.amount =  Long.parseLong(amount);
	this.amountDescribe = amountDescribe;
	this.currencyCode = currencyCode;
	this.transactionType = transactionType;
}

/**
 * 开始读卡
 */
public void startCSwiper(int ctrlmode, byte[] random, byte[] appendData,
		final int swipeTimer) {
	listener.onWaitingForCardSwipe();//等待刷卡。。。
	// swipeTimer is passed as the reader timeout; the returned cardType picks the branch below.
	OpenCardReaderResult result = Controler.OpenCardReader(" ", amount, 
			swipeTimer, CommEnum.OPENCARDTYPE.COMBINED, "");
	if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
		listener.onError(1, result.commResult.toDisplayName());
		return;
	}
	
	//判断卡类型
	if (result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
		MessageSend send1 = new MessageSend(0x8005);
		send1.Add(random);
		send1.AddLL(appendData);
		MessageRecv ret = MessageComm.blue_comm_prc(send1);
		CommEnum.COMMRET commRet = ret.getCommRet();
		if (commRet == CommEnum.COMMRET.NOERROR) {
			// Status 0 means the tracks were read; any other value is reported as error 2.
			int status = ret.readByte();
			if (status == 0) {
				String formatID = "0";
				String maskedPAN = "";
				// Fields are taken in the order the response carries them, so these reads must
				// keep this sequence.
				String ksn = ret.readString(36);
				String encTracks = Misc.hex2asc(ret.readLLByte());
				
				int track1Length = ret.readByte();
				int track2Length = ret.readByte();
				// A nonzero track 2 length is reported as 24, and a nonzero track 3 length as the
				// bytes of encTracks beyond its first 48 hex characters; example: 96 hex
				// characters give (96 - 48) / 2 = 24.
				track2Length = track2Length > 0 ? 24 : 0;
				int track3Length = ret.readByte();
				track3Length = track3Length > 0 ? (encTracks.length()-48)/2 : track3Length;
				String randomNumber = Misc.hex2asc(ret.readBytes(4));
				
				String pan_hex = ret.readLLString(true);
				maskedPAN = Misc.removef(pan_hex);
				String expiryDate = Misc.hex2asc(ret.readBytes(2));
				String cardHolderName = "";
				String cardType = "0";
				// Three characters are read and dropped to reach the MAC key.
				ret.readString(3);
				String MACKey = Misc.hex2asc(ret.readBytes(8));
				String serialNum = null;
				String iccData = null;
				boolean isICCard = false;
				String pinblock = null;
				
				listener.onDecodeCompleted(formatID, ksn, encTracks, track1Length, track2Length, track3Length, randomNumber, maskedPAN, expiryDate, cardHolderName, cardType, MACKey, iccData, isICCard, pinblock,serialNum);
			} else {
				listener.onError(2, "读卡失败");//刷卡失败
			}
		} else {
			listener.onError(1, commRet.toDisplayName());
		}
	} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
		listener.onDetectIcc();
		listener.onDecodingStart();
		// Forced online with e-cash forbidden; REJECT or FAIL end the transaction as error 3, and
		// any other result goes on to the tag read.
		StartEmvResult resultStartEmv = Controler.StartEmv(amount, 0L, transactionType, CommEnum.ECASHPERMIT.FORBIT, 
				CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
		
		if (!resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			listener.onError(1, resultStartEmv.commResult.toDisplayName());
		} else {
			if (resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
					|| resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
				listener.onError(3, resultStartEmv.execResult.name());//交易失败
			} else {
				List<byte[]> tags = new ArrayList<byte[]>();
				tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
				tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
				tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
				tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
				tags.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
				tags.add(EmvTagDef.EMV_TAG_95_TM_TVR);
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
				tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
				tags.add(EmvTagDef.EMV_TAG_4F_IC_AID);
				tags.add(EmvTagDef.EMV_TAG_9F21_TM_TRANSTIME);
				tags.add(EmvTagDef.EMV_TAG_9F39_TM_POSENTMODE);

				tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
				tags.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
				tags.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
				tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
				tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
				tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
				tags.add(EmvTagDef.EMV_TAG_9F40_TM_CAP_AD);
				// Two passes join the tag identifiers: the first sums their lengths to size
				// tagBuff, the second copies them end to end, so adding a tag only needs another
				// tags.add.
				int taglistLen = 0;
				for (byte[] cur : tags) {
					taglistLen += cur.length;
				}
				
				byte[] tagBuff = new byte[taglistLen];
				int index = 0;
				for (byte[] cur : tags) {
					System.arraycopy(cur, 0, tagBuff, index, cur.length);
					index += cur.length;
				}
				
				MessageSend send1 = new MessageSend(0x8006);
				send1.Add(random);
				send1.AddLL(appendData);
				send1.AddLL(tagBuff);
				MessageRecv ret = MessageComm.blue_comm_prc(send1);
				CommEnum.COMMRET commRet = ret.getCommRet();
				if (commRet == CommEnum.COMMRET.NOERROR) {
					String formatID = "0";
					String maskedPAN = "";
					// Same field order as the magnetic response through the MAC key, followed by
					// the card serial and the ICC data for the requested tags; card type is 1
					// instead of 0.
					String ksn = ret.readString(36);
					String encTracks = Misc.hex2asc(ret.readLLByte());
					
					int track1Length = ret.readByte();
					int track2Length = ret.readByte();
					track2Length = track2Length > 0 ? 24 : 0;
					int track3Length = ret.readByte();
					track3Length = track3Length > 0 ? (encTracks.length()-48)/2 : track3Length;
					String randomNumber = Misc.hex2asc(ret.readBytes(4));
					
					String pan_hex = ret.readLLString(true);
					maskedPAN = Misc.removef(pan_hex);
					String expiryDate = Misc.hex2asc(ret.readBytes(2));
					String cardHolderName = "";
					String cardType = "1";
					ret.readString(3);
					String MACKey = Misc.hex2asc(ret.readBytes(8));
					String serialNum = Misc.hex2asc(ret.readLLByte());
					String iccData = Misc.hex2asc(ret.readLLByte());
					boolean isICCard = true;
					String pinblock = null;
					
					listener.onDecodeCompleted(formatID, ksn, encTracks, track1Length, track2Length, track3Length, randomNumber, maskedPAN, expiryDate, cardHolderName, cardType, MACKey, iccData, isICCard, pinblock, serialNum);
					return; // the session stays open for sendOnlineProcessResult, which ends it
				} else {
					listener.onError(1, commRet.toDisplayName());
				}
			}
		}
		// Runs however the IC branch ends short of a read, including after communication and EMV
		// errors.
		Controler.EndEmv();
	} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.USERCACEL)) {
		listener.onTradeCancel();//用户取消输入
	} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.TIMEOVER)) {
		listener.onTimeout();//操作超时
	} else {
		// Any other card result is error 4 with its display name.
		listener.onError(4, result.cardType.toDisplayName());
	}	
}

public boolean isDevicePresent() {
	return Controler.posConnected();
}

/**
 * 发送IC交易批准后的 TLV域给刷卡器模块
 * 
 * @param icc55
 *            要写入IC的数据联域（十六进制字符串）
 */
public void sendOnlineProcessResult(String icc55) 
 {
	 // icc55 is a hex string turned into bytes before being passed on as the online response.
	 byte[] bytes = Misc.asc2hex(icc55, icc55.length(), 0);
	EmvDealOnlineRspResult res = Controler.EmvDealOnlineRsp(true, bytes, bytes.length);
	if (res.commResult.equals(CommEnum.COMMRET.NOERROR)) {
		// Any result other than SUCC reports onICResponse with 1 and then error 5.
		if (res.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
			listener.onICResponse(0, null, null);//成功
		} else {
			listener.onICResponse(1, null, null);//交易失败
			listener.onError(5, res.authResult.name());//交易失败
		}
	} else {
		listener.onError(1, res.commResult.toDisplayName());
	}
	// Runs whatever the outcome, closing the session that startCSwiper left open.
	Controler.EndEmv();
}

/**
 * Reinitialises Controler in Bluetooth mode on every call before connecting by MAC address, then
 * returns the connection state.
 */
public boolean connectBluetoothDevice(int bondtime, String macAddress) {
	Controler.Init(cxt, CommEnum.CONNECTMODE.BLUETOOTH);
	Controler.connectPos(macAddress);
	return Controler.posConnected();
}

public void disconnectBT() {
	Controler.disconnectPos();
}

public void printData(String str) {
}

/**
 * Same steps as the Bluetooth path, but in audio mode with an empty address.
 */
public boolean connectCSwiper() {
	Controler.Init(cxt, CommEnum.CONNECTMODE.AUDIO);
	Controler.connectPos("");
	return Controler.posConnected();
}

public void releaseCSwiper() {
	Controler.disconnectPos();
}
}
