/*
 * Parses a length-prefixed block of tag-length-value records from a received message into a map
 * keyed by the one-byte tag. It then offers typed getters over that map. Each record is a tag
 * byte, a two-byte big-endian length and that many value bytes. Subclasses call loadFromRecv first
 * and then read their fields by tag.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.util.Misc;

import java.util.HashMap;

public class CommTLVResult extends CommResult {

	HashMap<Byte, byte[]> data= new HashMap<Byte, byte[]>();

	public void loadFromRecv(MessageRecv mrecv){
		byte[] datainfo = mrecv.readLLByte();
		int index  = 0;
		int len;
		while(index < datainfo.length){
			byte btag = datainfo[index++];
			// A record whose length or value is cut short stops the parse; records already read
			// stay in the map.
			if(datainfo.length - index < 2)
				break;
			len = Bytes2Int(datainfo, index, 2);
			index += 2;
			if(len > datainfo.length - index)
				break;
			byte[] ret = new byte[len];
			System.arraycopy(datainfo, index, ret, 0, len);
			// A repeated tag overwrites the earlier value.
			data.put(btag, ret);
			index+=len;//后移
		}
	}
	
	public byte[] GetBytes(byte tag){
		if(data.containsKey(tag))
			return data.get(tag);
		return null;
	}
	
	
	static int Bytes2Int(byte[] data){
		if(data != null)
			return Bytes2Int(data,0,data.length);
		else return 0;
	}
	
	/**
	 * Big-endian: the bytes 0x01 0x2C give 1*256+44 = 300. Null data gives 0.
	 */
	static int Bytes2Int(byte[] data, int offset, int len){
		int sum=0; 
		if(data != null){
			for (int i = 0; i < len; i++) {
				sum = sum*256;
				sum = sum + (data[offset+i]&0xFF);
			}
		}
		return sum;
	}
	
	public int GetInt(byte tag){
		// A missing tag yields null bytes and so 0, which makes GetBoolean false.
		return Bytes2Int(GetBytes(tag));
	}
	
	public int GetInt(ReadCardResult.Tag tag){
		return GetInt(tag.toByte());
	}
	
	public boolean GetBoolean(ReadCardResult.Tag tag){
		return GetBoolean(tag.toByte());
	}
	
	public boolean GetBoolean(byte tag){
		return GetInt(tag)==1;
	}
	
	
	public String GetString(byte tag){
		byte[] b = GetBytes(tag);
		if(b != null)
			return new String(b);
		else return null;
	}
	
	public String GetString(ReadCardResult.Tag tag){
		return GetString(tag.toByte());
	}
	

	public String GetStringHex2Asc(byte tag){
		byte[] bs = GetBytes(tag);
		if(bs != null){
			// Asks for bs.length*2 characters, two per byte.
			return Misc.hex2asc(bs, bs.length*2, 0);
		}
			
		return null;
	}
	
	public String GetStringHex2Asc(ReadCardResult.Tag tag){
		return GetStringHex2Asc(tag.toByte());
	}
	
	
}
