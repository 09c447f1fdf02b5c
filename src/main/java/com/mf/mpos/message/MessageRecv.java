/*
 * Wraps a received frame for sequential reading. A non-negative len is the frame length, while a
 * negative len carries a TRANSERROR code from MessageComm. The status sits in two ASCII digits at
 * offsets 8 to 9, and a cursor starting at offset 10 walks the payload as each read method
 * advances it.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

public class MessageRecv {
	public MessageRecv(byte[] recv,int len )
	{
		src=recv;
		this.len=len;
	   
	}
	public MessageRecv(String s)
	{
		src=Misc.asc2hex(s,s.length(),0);
		this.len=s.length()/2;
	}
	
	/**
	 * Example: status bytes '0' and '3' select COMMRET.values()[3]; non-digits or an index out of
	 * range give OTHERERR.
	 */
	public CommEnum.COMMRET getCommRet(){
		if (len<0) {
			return MessageComm.convertBluetoothCommErr(len);
		}
		try {
			String tv=new String(src,8,2);
			int i=Integer.parseInt(tv);
			return CommEnum.COMMRET.values()[i];
		} catch (Exception e) {
			return CommEnum.COMMRET.OTHERERR;
		}
	}
	 public int len=0;
	 public byte[] src=null;
	 String bytetoString(byte[] s,int begin,int len){
		 return Misc.BytesToStr(s, begin, len);
	 }
	public  byte[] readBytes(int size)
	{
		byte[]t=new byte[size];
		Misc.memcpy(t, 0, src, index, size);
		index+=size;
		return t;
	}
	public boolean isIndexEnd(){
		// The final two bytes of the frame are not counted as payload.
		if (index>=len-2) {
			return true;
		}
		return false;
	}
	int index=10;
	public  String readString(int size)
	{
		String t=bytetoString(src,index,size);
		index+=size;
		return t;
	}
	
	public  byte	readByte()
	{
		byte t=src[index];
		index++;
		return t;
	}
	
	public  byte[] readLLByte()
	{
		byte[]ret=Misc.LLxx2Byte(src, index);
		index+=2;
		index+=ret.length;
		return ret;
    	
	}
	/**
	 * Reads two bytes as four BCD digits, so 0x01 0x23 gives 123, and any nibble above 9 leaves
	 * -1. The cursor advances by two either way.
	 */
	public  short	readshort()
	{
		short dataLen =-1;
  	
		String hex=String.format("%02x%02x", src[index],src[index+1]);
		try {
			dataLen=(short)Integer.parseInt(hex);
		} catch (NumberFormatException e) {

		}
		index+=2;
		return dataLen;
		
	}
	
	public String readLLString(boolean bcdCompress)
	{
		byte[]bytes=readLLByte();
		// Each packed byte expands to two characters, so 3 bytes give 6.
		if (bcdCompress) {
			int actualLen = bytes.length * 2;
			byte [] dataBuff=new byte[actualLen];
			Misc.hex2asc(bytes, 0, actualLen, 0, dataBuff , 0);
			return bytetoString(dataBuff,0,dataBuff.length);
		}
		return bytetoString(bytes,0,bytes.length);
		
	}
	public String readhex2asc(int size)
	{
		return Misc.hex2asc(readBytes(size), size*2, 0);
	}
	
	
	
	
}
