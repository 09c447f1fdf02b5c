/*
 * Holds the settings for a card-read request and serializes them into a MessageSend through
 * setMessageSend, in a fixed field order. Most getters return the stored field, but three fill in
 * defaults at read time. A null transaction name becomes a localized or enum name, an authorized
 * amount of -1 becomes amount, and a null tag list becomes Controler.GetTags for the transaction
 * type. The setters must run before setMessageSend, because that method reads the fields only when
 * it builds the message.
 */
package com.mf.mpos.pub.param;

import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.UpayPub;
import com.mf.mpos.util.Misc;

import java.util.List;
import java.util.Locale;

public class ReadCardParam{

	/**
	 * Held in a byte, so the largest timeout that fits is 127 seconds.
	 */
	byte cardTimeout = 60;//超时,秒
	String transName = null;//交易名称,为空则根据支付类型，系统名称
    byte cardmode = 0x07;//用卡模式定义(复合) 0x01:磁条; 0x02:接触式; 0x04:挥卡;可同时多选
    long amount = 0;//金额
    long authAmount = -1;//授权金额，为-1则取amount
    long otherAmount = 0;//其它金额
    /**
     * Tag entries whose bytes are joined into one buffer in setMessageSend; null selects the
     * default set for the current transaction type.
     */
    List<byte[]> tags=null;
    private CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
    CommEnum.EMVEXECTYPE emvexectype = CommEnum.EMVEXECTYPE.FULL;
    CommEnum.ECASHPERMIT ecashpermit = CommEnum.ECASHPERMIT.FORBIT;
    boolean forceonline = true;//强制联机标志
    private boolean pinInput = true;
    private byte pinMaxLen = 12;//最大输入密码长度
    private byte pinTimeout = 60;
    private String lsh = "";
    private String orderid = "";
    /**
     * Stored here with its getter and setter; setMessageSend does not read it.
     */
    private onStepListener  onSteplistener;//过程步骤接口
    
    
    public onStepListener getOnSteplistener() {
		return onSteplistener;
	}

	public void setOnSteplistener(onStepListener onSteplistener) {
		this.onSteplistener = onSteplistener;
	}

	public String getLsh() {
		return lsh;
	}

	public void setLsh(String lsh) {
		this.lsh = lsh;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public boolean isForceonline() {
		return forceonline;
	}

	public void setForceonline(boolean forceonline) {
		this.forceonline = forceonline;
	}

	private boolean allowfallback = true;

	public byte getCardTimeout() {
		return cardTimeout;
	}

	public void setCardTimeout(byte cardTimeout) {
		this.cardTimeout = cardTimeout;
	}

	/**
	 * Only FUNC_SALE and FUNC_BALANCE have localized names; any other type, for example
	 * FUNC_PREAUTH, returns the enum constant's name.
	 */
	public String getTransName() {
	    if(this.transName == null){
	        if(Controler.locale == Locale.ENGLISH){
	            switch(transType){
	          
    	            case FUNC_SALE: return "Sale";
    	            case FUNC_BALANCE: return "Balance";
    	        }
    	    }else{
    	        switch(transType){
    	        	                    
        		        case FUNC_SALE: return "消费";
        		        case FUNC_BALANCE: return "余额查询";
    	        }
    	    }
	        return transType.name();
	    }
		return transName;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public byte getCardmode() {
		return cardmode;
	}

	public void setCardmode(byte cardmode) {
		this.cardmode = cardmode;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getAuthAmount() {
	    // Example: with amount 500 and authAmount left at -1, this returns 500; an explicit 0 is
	    // returned as 0.
	    if(authAmount == -1) return amount;
		return authAmount;
	}

	public void setAuthAmount(long authAmount) {
		this.authAmount = authAmount;
	}

	public long getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(long otherAmount) {
		this.otherAmount = otherAmount;
	}

	public List<byte[]> getTags() {
		// The default list is fetched on every call and is not stored back into tags.
		if(this.tags == null) return Controler.GetTags(transType);
		return tags;
	}

	public void setTags(List<byte[]> tags) {
		this.tags = tags;
	}

	public CommEnum.TRANSTYPE getTransType() {
		return transType;
	}

	public void setTransType(CommEnum.TRANSTYPE transType) {
		this.transType = transType;
	}

	public CommEnum.EMVEXECTYPE getEmvexectype() {
		return emvexectype;
	}

	public void setEmvexectype(CommEnum.EMVEXECTYPE emvexectype) {
		this.emvexectype = emvexectype;
	}

	public CommEnum.ECASHPERMIT getEcashpermit() {
		return ecashpermit;
	}

	public void setEcashpermit(CommEnum.ECASHPERMIT ecashpermit) {
		this.ecashpermit = ecashpermit;
	}

	public boolean isPinInput() {
		return pinInput;
	}

	public void setPinInput(boolean pinInput) {
		this.pinInput = pinInput;
	}

	public byte getPinMaxLen() {
		return pinMaxLen;
	}

	public void setPinMaxLen(byte pinMaxLen) {
		this.pinMaxLen = pinMaxLen;
	}

	public byte getPinTimeout() {
		return pinTimeout;
	}

	public void setPinTimeout(byte pinTimeout) {
		this.pinTimeout = pinTimeout;
	}

	public boolean isAllowfallback() {
		return allowfallback;
	}

	public void setAllowfallback(boolean allowfallback) {
		this.allowfallback = allowfallback;
	}


	public interface onStepListener{
       public void onStep(byte type);
	}


	/**
	 * Fields are appended in this sequence without tags, so the order of the Add calls is the
	 * message layout.
	 */
	public void setMessageSend(MessageSend send){
    	send.Add(cardmode);
    	send.Add(cardTimeout);
    	send.Add((byte)1);
    	send.AddLL(getTransName());
    	// A zero amount is sent as an empty string, not as "0".
    	send.AddLL(amount == 0 ? "":String.valueOf(amount));
    	send.Add(Controler.s_nManufacturerID);//厂商号
    	// The authorized amount is filled with '0' to 12 characters and packed into 6 bytes, which
    	// is two digits per byte; otherAmount below goes through the same steps.
    	byte[] amountAuthorized = Misc.asc2hex(Misc.fillstr(String.valueOf(getAuthAmount()), "0", 12, 0), 0, 12, 0);
    	send.Add(amountAuthorized, 6);
    	byte[] otheramountAuth = Misc.asc2hex(Misc.fillstr(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0);
    	send.Add(otheramountAuth,6);
    	// Unmapped transaction types arrive here as 0x99 from UpayPub.
    	byte cTransType = UpayPub.get_emv_trans_type(transType);
    	send.Add(cTransType);
    	// Takes two passes. The first sums the lengths to size the buffer, and the second copies
    	// each entry in list order. An empty list gives a zero-length buffer.
    	int tagBuffLen = 0;
    	for(byte[] b : getTags()){
    		tagBuffLen+=b.length;	
    	}
    	byte[] tagBuff = new byte[tagBuffLen];
    	int index = 0; 
    	for(byte[] b : getTags()){
    		System.arraycopy(b,0, tagBuff,index, b.length);
    		index += b.length;
    	}
    	send.AddLL(tagBuff);
    	send.Add(emvexectype.toByte());
    	send.Add(ecashpermit.toByte());
    	send.Add(forceonline ? (byte)1:(byte)0);//强制联机：0否；1是
    	send.Add(pinInput?(byte)1:(byte)0);//密码输入
    	send.Add(pinMaxLen);
    	send.Add(pinTimeout);
    	send.Add(allowfallback ? (byte)1:(byte)0);
    	send.Add(lsh);
    	send.AddLL(orderid);	
	}
}
