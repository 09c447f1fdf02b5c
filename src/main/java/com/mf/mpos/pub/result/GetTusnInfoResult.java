/*
 * Fills three strings from a TLV reply: tags 1, 2 and 3 become tusn, random and sndata. The
 * communication result is stored before the body is parsed.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.message.MessageRecv;

public class GetTusnInfoResult extends CommTLVResult {
	public String tusn;
	public String random;
	public String sndata;
	
	static public enum Tag{
		tusn(1),
		random(2),
		sndata(3),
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

	public void loadFromMessageRecv(MessageRecv mrecv) {
		commResult =mrecv.getCommRet();
		loadFromRecv(mrecv);
		tusn = GetString(Tag.tusn.toByte());
		random = GetString(Tag.random.toByte());
		sndata = GetString(Tag.sndata.toByte());
	}


}
