package com.mf.mpos.pub;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's facade. Each call is one exchange with the reader and blocks until its reply, so apps
 * call it off the main thread. The layouts below are of the data after the command in a request,
 * and after the two result digits in a reply; LL is a two-byte BCD length and its bytes, BCD6 an
 * amount of 12 digits.
 */
public class Controler {

	public interface IControlerListener {
		void device_Plugin(String address);

		void device_Plugout(String address);
	}

	public interface ISearchDevListener {
		void onSearchDev(BluetoothDevice device);
	}

	public static IControlerListener listener;
	/**
	 * Told of readers named "MP-..." that Bluetooth discovery finds.
	 */
	public static ISearchDevListener searchDev;
	/**
	 * Told of the steps the reader reports during ReadCard.
	 */
	public static ReadCardParam.onStepListener onstep;
	public static Locale locale = Locale.CHINESE;
	public static byte s_nManufacturerID = 0;

	public static String SDKVer() {
		return "MPOS SDK V1.0.0";
	}

	public static void Init(Context context, CommEnum.CONNECTMODE mode) {
		MessageComm.init(context, mode);
	}

	/**
	 * address is a MAC address or Bluetooth name, with options as ModelConnectInfo reads them.
	 */
	public static boolean connectPos(String address) {
		return MessageComm.connect(address);
	}

	public static void disconnectPos() {
		MessageComm.disconnect();
	}

	public static boolean posConnected() {
		return MessageComm.isConnected();
	}

	/**
	 * Ends the exchange under way with CANCEL.
	 */
	public static void CancelComm() {
		MessageComm.setcancel(true);
	}

	/**
	 * Sends the request and sets the result's commResult. Returns the reply when it is NOERROR,
	 * else null.
	 */
	static MessageRecv exchange(MessageSend send, int timeout, CommResult result) {
		MessageRecv recv = MessageComm.blue_comm_prc(send, timeout);
		result.commResult = recv.getCommRet();
		return result.commResult == CommEnum.COMMRET.NOERROR ? recv : null;
	}

	/**
	 * 0x1001: brings the reader back to its idle screen.
	 */
	public static CommResult ResetPos() {
		CommResult r = new CommResult();
		exchange(new MessageSend(0x1001), 5000, r);
		return r;
	}

	/**
	 * 0x1002. Reply: LL sn, status byte, type byte, LL posVer, LL dataVer, LL customInfo, and LL
	 * model from readers that give it.
	 */
	public static ReadPosInfoResult ReadPosInfo2() {
		ReadPosInfoResult r = new ReadPosInfoResult();
		MessageRecv recv = exchange(new MessageSend(0x1002), 5000, r);
		if (recv != null) {
			r.sn = recv.readLLString(false);
			r.initStatus = UpayPub.convertPosStatus(recv.readByte());
			r.btype = recv.readByte();
			r.posVer = recv.readLLString(false);
			r.dataVer = recv.readLLString(false);
			r.customInfo = recv.readLLString(false);
			if (!recv.isIndexEnd())
				r.model = recv.readLLString(false);
		}
		return r;
	}

	/**
	 * 0x1003. Reply: 7 BCD bytes, yyyyMMddHHmmss.
	 */
	public static GetDateTimeResult GetDatetime() {
		GetDateTimeResult r = new GetDateTimeResult();
		MessageRecv recv = exchange(new MessageSend(0x1003), 5000, r);
		if (recv != null)
			r.datetime = recv.readhex2asc(7);
		return r;
	}

	static byte[] bcdAmount(long amount) {
		return Misc.asc2hex(Misc.fillstr(String.valueOf(amount), "0", 12, 0), 0, 12, 0);
	}

	/**
	 * 0x2001: prompts for a card for up to timeout seconds. Request: timeout byte, card modes
	 * byte, BCD6 amount, LL message, LL pinMessage. Reply: the card type byte.
	 */
	public static OpenCardReaderResult OpenCardReader(String message, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String pinMessage) {
		MessageSend send = new MessageSend(0x2001);
		send.Add((byte) timeout);
		send.Add(type.toByte());
		send.Add(bcdAmount(amount));
		send.AddLL(message);
		send.AddLL(pinMessage);
		OpenCardReaderResult r = new OpenCardReaderResult();
		MessageRecv recv = exchange(send, timeout * 1000 + 5000, r);
		if (recv != null) {
			r.cardType = CommEnum.SWIPECARDTYPE.fromByte(recv.readByte());
			if (r.cardType == null)
				r.commResult = CommEnum.COMMRET.OTHERERR;
		}
		return r;
	}

	/**
	 * 0x2002: the swiped card. Request: tracks byte, mask byte. Reply: LL pan, then for tracks 2
	 * and 3 a BCD count of digits and the digits, packed.
	 */
	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		MessageSend send = new MessageSend(0x2002);
		send.Add(track.toByte());
		send.Add(mask.toByte());
		ReadMagcardResult r = new ReadMagcardResult();
		MessageRecv recv = exchange(send, 5000, r);
		if (recv != null) {
			r.sPan = recv.readLLString(false);
			r.sTrack2 = readTrack(recv);
			r.sTrack3 = readTrack(recv);
		}
		return r;
	}

	static String readTrack(MessageRecv recv) {
		int digits = recv.readshort();
		return Misc.hex2asc(recv.readBytes((digits + 1) / 2), digits, 0);
	}

	/**
	 * 0x3001: starts EMV on the inserted card. Request: BCD6 amount, BCD6 other amount, EMV
	 * transaction type, e-cash, execution and force-online bytes. Reply: the result byte.
	 */
	public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE transType,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exectype, CommEnum.FORCEONLINE forceonline) {
		MessageSend send = new MessageSend(0x3001);
		send.Add(bcdAmount(amount));
		send.Add(bcdAmount(otherAmount));
		send.Add(UpayPub.get_emv_trans_type(transType));
		send.Add(ecash.toByte());
		send.Add(exectype.toByte());
		send.Add(forceonline.toByte());
		StartEmvResult r = new StartEmvResult();
		MessageRecv recv = exchange(send, 30000, r);
		if (recv != null)
			r.execResult = UpayPub.convertStartEmvResult(recv.readByte());
		return r;
	}

	/**
	 * 0x3002. Request: LL of the tags back to back. Reply: LL of the BER-TLV of those the card
	 * has.
	 */
	public static GetEmvDataResult GetEmvData(List<byte[]> tags) {
		MessageSend send = new MessageSend(0x3002);
		send.AddLL(concat(tags));
		GetEmvDataResult r = new GetEmvDataResult();
		MessageRecv recv = exchange(send, 5000, r);
		if (recv != null)
			r.tlvData = recv.readLLByte();
		return r;
	}

	static byte[] concat(List<byte[]> tags) {
		int len = 0;
		for (byte[] t : tags)
			len += t.length;
		byte[] ret = new byte[len];
		int index = 0;
		for (byte[] t : tags) {
			System.arraycopy(t, 0, ret, index, t.length);
			index += t.length;
		}
		return ret;
	}

	/**
	 * 0x3003: the issuer's answer. Request: 1 approved or 0 declined, LL of the issuer's TLV
	 * (scripts, authentication data). Reply: the card's result byte, 0 approved.
	 */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] tlv, int length) {
		MessageSend send = new MessageSend(0x3003);
		send.Add((byte) (approved ? 1 : 0));
		send.AddLL(Misc.getByteArray(tlv, 0, length));
		EmvDealOnlineRspResult r = new EmvDealOnlineRspResult();
		MessageRecv recv = exchange(send, 30000, r);
		if (recv != null)
			r.authResult = recv.readByte() == 0 ? CommEnum.EMVDEALONLINERSP.SUCC
					: CommEnum.EMVDEALONLINERSP.DECLINE;
		return r;
	}

	/**
	 * 0x3004: ends the EMV session.
	 */
	public static CommResult EndEmv() {
		CommResult r = new CommResult();
		exchange(new MessageSend(0x3004), 5000, r);
		return r;
	}

	/**
	 * 0x4001: the whole card read in one exchange, laid out by ReadCardParam.setMessageSend, with
	 * the reply read by ReadCardResult. The reader reports its steps meanwhile.
	 */
	public static ReadCardResult ReadCard(ReadCardParam param) {
		MessageSend send = new MessageSend(0x4001);
		param.setMessageSend(send);
		onstep = param.getOnSteplistener();
		int seconds = (param.getCardTimeout() & 0xFF) + (param.isPinInput() ? param.getPinTimeout() & 0xFF : 0);
		ReadCardResult r = new ReadCardResult();
		MessageRecv recv = exchange(send, seconds * 1000 + 5000, r);
		if (recv != null)
			r.loadFromMessageRecv(recv);
		return r;
	}

	/**
	 * 0x4002. Reply: the TLV block that GetTusnInfoResult reads.
	 */
	public static GetTusnInfoResult GetTusnInfo() {
		GetTusnInfoResult r = new GetTusnInfoResult();
		MessageRecv recv = exchange(new MessageSend(0x4002), 5000, r);
		if (recv != null)
			r.loadFromMessageRecv(recv);
		return r;
	}

	/**
	 * The tags of field 55, asked for when a ReadCardParam names none.
	 */
	public static List<byte[]> GetTags(CommEnum.TRANSTYPE transType) {
		return Arrays.asList(EmvTagDef.EMV_TAG_9F26_IC_AC, EmvTagDef.EMV_TAG_9F27_IC_CID,
				EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA, EmvTagDef.EMV_TAG_9F37_TM_UNPNUM,
				EmvTagDef.EMV_TAG_9F36_IC_ATC, EmvTagDef.EMV_TAG_95_TM_TVR,
				EmvTagDef.EMV_TAG_9A_TM_TRANSDATE, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE,
				EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN, EmvTagDef.EMV_TAG_5F2A_TM_CURCODE,
				EmvTagDef.EMV_TAG_82_IC_AIP, EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE,
				EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN, EmvTagDef.EMV_TAG_9F33_TM_CAP,
				EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT, EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE,
				EmvTagDef.EMV_TAG_84_IC_DFNAME, EmvTagDef.EMV_TAG_9F09_TM_APPVERNO,
				EmvTagDef.EMV_TAG_9F1E_TM_IFDSN, EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);
	}
}
