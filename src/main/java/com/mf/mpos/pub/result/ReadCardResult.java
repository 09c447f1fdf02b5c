/*
 * Turns the TLV reply of a card read into public fields. loadFromMessageRecv stores the
 * communication result, parses the body through CommTLVResult, then reads each Tag into its field.
 * A missing tag leaves an int at 0, a string at null and fallback false. Track, IC data, card
 * sequence and PIN block values are kept as hex text, while pan, expiry, service code, ksn and mac
 * are decoded straight to strings.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import java.util.Locale;

public class ReadCardResult extends CommTLVResult{

	private final static String TAG = "ReadCardResult";
	
	/**
	 * These codes are matched against tag bytes in the reply; Max is never read by
	 * loadFromMessageRecv.
	 */
	static public enum Tag{
		cardType(0x01),
		pan(0x02),
		expData(0x03),
		serviceCode(0x04),
		track2Len(0x05),
		track3Len(0x06),
		track2(0x07),
		track3(0x08),
		randomdata(0x09),
		plaintlen(0x0A),
		icData(0x0B),
		fallback(0x0C),
		pinLen(0x0D),//PIN密文长度
		pinblock(0x0E),
		pansn(0x0F), 
		ksn(0x10),
		mac(0x11),
		macrandom(0x12),
		Max(0xFF)
		;
		byte tag;
		Tag(int v){
			tag = (byte)v;
		}
		byte toByte(){
			return tag;
		}
	}

	public int cardType;
	public String pan;
	public String expData;
	public String serviceCode;
	public int track2Len;
	public int track3Len;
	public String track2;
	public String track3;
	public String randomdata;
	public int plaintlen;
	public String icData;
	public boolean fallback;
	public int pinLen;//PIN密文长度
	public String pinblock;
	public String pansn; 
	public String ksn;
	public String mac;
	public String macrandom;
	
	public boolean isSucc() {
		// Only card types 1, 2 and 3 count as success; 0 and 4 to 6, for example cancel or
		// timeout, fail even with NOERROR.
		return commResult == CommEnum.COMMRET.NOERROR && (cardType == 0x01 || cardType == 0x02 || cardType == 0x03);
	}
	
	public String getCartTypeName(){
	    
	    if(Controler.locale.equals(Locale.ENGLISH)){
	        switch(cardType){
	          case 0x00: return "Canceled";
	          case 0x01: return "Swipe card";
	          case 0x02: return "Insert card";
	          case 0x03: return "Swing card";
	          case 0x04: return "Force IC";
	          case 0x05: return "Timeout";
	          case 0x06: return "Error";
	          // Codes outside 0 to 6, for example 9, are shown as the bare number.
	          default: return String.format("Card Type:%d", cardType);
	        }
	    }else{
    	    switch(cardType){
    	      case 0x00: return "取消";
    	      case 0x01: return "刷卡";
    	      case 0x02: return "插卡";
    	      case 0x03: return "挥卡";
    	      case 0x04: return "强制IC卡";
    	      case 0x05: return "超时";
    	      case 0x06: return "读卡错误";
    	      default: return String.format("用卡类型:%d", cardType);
    	    }
	    }
	}
	
	public String getTrack2_byLen(){
		// Trims the hex text to track2Len characters: 38 characters with track2Len 37 returns 37.
		// If the length tag was missing, track2Len is 0, so a non-empty track yields an empty
		// string.
		if(track2 != null && track2.length() > track2Len)
			return track2.substring(0, track2Len);
		return track2;
	}
	
	public String getTrack3_byLen(){
		if(track3 != null && track3.length() > track3Len)
			return track3.substring(0, track3Len);
		return track3;
	}
	
	public void loadFromMessageRecv(MessageRecv mrecv){
		commResult =mrecv.getCommRet();
		loadFromRecv(mrecv);//TLV:Tag-Len-Val
		cardType = GetInt(Tag.cardType);
		pan = GetString(Tag.pan);
		expData = GetString(Tag.expData);
		serviceCode = GetString(Tag.serviceCode);
		track2Len = GetInt(Tag.track2Len);
		track3Len = GetInt(Tag.track3Len);
		track2 = GetStringHex2Asc(Tag.track2);
		track3 = GetStringHex2Asc(Tag.track3);
		randomdata = GetString(Tag.randomdata);
		plaintlen = GetInt(Tag.plaintlen);
		icData = GetStringHex2Asc(Tag.icData);
		pansn = GetStringHex2Asc(Tag.pansn);
		fallback = GetBoolean(Tag.fallback);
		pinLen = GetInt(Tag.pinLen);
		pinblock = GetStringHex2Asc(Tag.pinblock);
		ksn = GetString(Tag.ksn);
		mac = GetString(Tag.mac);
		macrandom = GetString(Tag.macrandom);
		
	}
	
	@Override
	public String toString(){
		return toString(this);
	}
	
	/**
	 * Lists only part of the fields: plaintlen, ksn, mac and macrandom are left out.
	 */
	public static String toString(ReadCardResult ret){
		StringBuilder sb=new StringBuilder();
		sb.append("通讯结果:" + ret.commResult.toDisplayName() + "\n");
		sb.append("用卡类型:"+ret.cardType+"\n");		
		sb.append("用卡类型说明:"+ ret.getCartTypeName()+"\n");
		sb.append("是否FallBack:"+ (ret.fallback?"是":"否") +"\n");
		sb.append("主账号:"+ret.pan+"\n");
		sb.append("卡有效期:"+ret.expData+"\n");
		sb.append("服务代码:"+ret.serviceCode+"\n");
		sb.append("二磁道长度:"+ret.track2Len+"\n");
		sb.append("磁道二信息:"+ret.track2+"\n");
		sb.append("三磁道长度:"+ret.track3Len+"\n");
		sb.append("磁道三信息:"+ret.track3+"\n");
		sb.append("数据随机数:"+ret.randomdata+"\n");
		sb.append("卡片序列号:"+ret.pansn+"\n");
		sb.append("IC卡数据:"+ret.icData+"\n");
		sb.append("PIN长度:"+ret.pinLen+"\n");
		sb.append("PIN密文:"+ret.pinblock+"\n");		
		return sb.toString();
	}
}
