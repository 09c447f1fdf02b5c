/*
 * Runs request/reply exchanges with the terminal over one of three transports, chosen by init and
 * held in the shared static comm. blue_comm_prc writes a MessageSend into a buffer and passes it
 * to sendandrecv. That method clears the link, sends the packet and hands off to ReceiveData.
 * ReceiveData rebuilds an "MF"-framed packet, forwards step notifications to Controler.onstep and
 * returns the reply whose id matches the request. Negative counts travel back inside MessageRecv
 * as TRANSERROR codes, and the volatile iscancel flag lets another thread end a pending wait.
 */
package com.mf.mpos.message;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.message.comm.CommBlE;
import com.mf.mpos.message.comm.CommBluetooth;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageComm {
	static String TAG = "MessageComm";
	public static MessageRecv blue_comm_prc(MessageSend msg){
		return blue_comm_prc(msg, 5000);
	}
	
	 static IComm commbluetooth = new CommBluetooth();
	 static  IComm commAudio =new CommAudio();
	 static  IComm commble=new CommBlE();
	
	 /**
	  * Starts as the Bluetooth transport; init swaps it, and getmode reads the mode back from its
	  * concrete class.
	  */
	 static  IComm comm=commbluetooth;
	
	public static MessageRecv blue_comm_prc(MessageSend msg,int timeout){
		// With no link, returns a MessageRecv carrying -2 (SENDERROR), which getCommRet reports as
		// CONNDISCONNECT.
		if (!isConnected()) {
			return new MessageRecv(null,-2);
		}
		byte[] send=new byte[2048];
		byte[] recv=new byte[2048];
		int len=msg.createPacket(send);
		len=sendandrecv(send, len, recv, timeout);
		// A link that drops during the wait triggers a full POS disconnect, and a cancelled
		// exchange resets the POS.
		if (len==TRANSERROR.DISCONNECTERROR.toInt()) {
			Log.w(TAG,"TRANSERROR.DISCONNECTERROR disconnectPos");
			Controler.disconnectPos();
		}
		MessageRecv ret=new MessageRecv(recv,len);
		if(ret.getCommRet() == CommEnum.COMMRET.CANCEL)
			Controler.ResetPos();
		return ret;
	}
	
	
	/**
	 * Repeats the exchange only while the result is TIMEOUT; any other result ends the loop.
	 * Returns null if trycount starts at zero or below. Example: trycount 3 with three timeouts
	 * makes three attempts and returns the last TIMEOUT result.
	 */
	public static MessageRecv blue_comm_prc(MessageSend msg,int timeout,int trycount){
		MessageRecv ret = null;
		while(trycount>0){
			ret=blue_comm_prc(msg,timeout);
			if(ret.getCommRet()!=CommEnum.COMMRET.TIMEOUT){
				break;
			}
			trycount--;
			Log.w(TAG,"blue_comm_prc TIMEOUT trycount "+trycount);
		}
		return ret;
	}
	
	
	/**
	 * Set after comm.init runs and cleared by destory, so init calls the transport's init only
	 * once until the next teardown.
	 */
	static boolean isInit=false;
	static Context s_context=null;
	public static Context s_appcontext=null;
	public static void init(Context context,CommEnum.CONNECTMODE type){
		Log.w(TAG,"init "+context.toString()+" "+type.name());
		if (s_context!=context) {
			destory();
			s_context=context;
		}
			if (s_context!=null) {
				s_appcontext=s_context.getApplicationContext();
			}
		
		CommEnum.CONNECTMODE lasttype=getmode();
		// Switching mode destroys the old transport first; any mode other than BLUETOOTH or AUDIO
		// selects BLE.
		if (lasttype!=type) {
			destory();
			if (type==CommEnum.CONNECTMODE.BLUETOOTH) comm=commbluetooth;
			else if (type==CommEnum.CONNECTMODE.AUDIO) comm=commAudio;
		    else comm=commble;
		}
		
		if (!isInit) {
			Log.w(TAG,"comm.init "+context.toString()+" "+type.name());
			comm.init(context);
			isInit=true;
		}
	}
	public static CommEnum.CONNECTMODE getmode(){
		if (comm instanceof CommBlE) {
			return CommEnum.CONNECTMODE.BLE;
		}else if (comm instanceof CommAudio) {
			return CommEnum.CONNECTMODE.AUDIO;
		}
		else return CommEnum.CONNECTMODE.BLUETOOTH;
	}
	public static void destory(){
		Log.w(TAG,"destory "+getmode().name());
		// Exceptions from the transport are printed and swallowed, so isInit is cleared in every
		// case.
		try {
			comm.destory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		isInit=false;
	}
	public static boolean isConnected(){
		return comm.isConnected();
	}
	public static boolean connect(String address){
		// Clears any earlier cancel so it cannot abort waits on the new link.
		iscancel=false;
		return comm.connect(address);
	}
	public static void disconnect(){
		comm.disconnect();
	}
	
	/**
	 * Polls until exactly len bytes are stored starting at recvdata[index], sleeping 10 ms when
	 * nothing is available. Returns false on timeout or cancel, and any bytes already read stay in
	 * the buffer.
	 */
	static boolean recv(byte[] recvdata,int index,int len,int timeout) throws InterruptedException{
		int inCount=0;
		long startm=System.currentTimeMillis();
		while(System.currentTimeMillis()-startm<timeout&&!iscancel)
		{	
			if (comm.available()>0) {
				inCount +=comm.recv(recvdata, index+inCount, len-inCount);
					if (inCount==len) {
						return true;
					}
			}else{
				Thread.sleep(10);
			}
		}
		return false;
	}
	
	/**
	 * Reads one framed reply into buf and returns its total length, or a negative TRANSERROR code
	 * on timeout, cancel or a dropped link. inCount tracks the parse: 0 means hunting for the
	 * header, 2 to 3 means reading the length, and 4 or more means reading the body up to len.
	 */
	public static int ReceiveData(int timeout, byte[] buf) throws IOException {		
		int inCount = 0;
		int len=0;
		long startm=System.currentTimeMillis();
		while(System.currentTimeMillis()-startm<timeout&&!iscancel&&comm.isConnected())
		{	
			try{
				if (comm.available()>0)
				{
					Log.w(TAG,"ReceiveData: available="+comm.available());
					
				// packet header "MF"
				if (inCount==0) {
					// Bytes that do not begin 0x4d 0x46 are dropped, so the parser resynchronises
					// on the next header.
					if (comm.recv(buf, 0, 1)==1&&buf[0]==0x4d) {
							if (comm.recv(buf, 1, 1)==1&&buf[1]==0x46) {
								inCount=2;
								len=0;
						}
					}
					
				}
					if (inCount>=2&&inCount<4) {
						inCount+=comm.recv(buf, inCount, 4-inCount);
						if (inCount==4) {
							// length bytes are BCD encoded
							String lenHigh=String.format("%02X", buf[2]&0xff);
						String lenLow=String.format("%02X", buf[3]&0xff);
						// Each length byte holds two decimal digits, and six more bytes are added
						// to the counted length. Example: 0x01 0x23 gives "01" and "23", so len =
						// 1*100 + 23 + 6 = 129. A nibble above 9 makes parseInt throw, and the
						// catch below logs it.
						len=Integer.parseInt(lenHigh)*100+Integer.parseInt(lenLow)+2+2+1+1;
						// An oversized length drops the frame and goes back to hunting for a
						// header.
						if (len>buf.length) {
							Log.e(TAG, "ReceiveData: packet length "+len+" exceeds buffer "+buf.length);
							inCount=0;
							len=0;
							continue;
						}
					}
				}
					if (inCount<4) {
						continue;
					}
					inCount += comm.recv(buf, inCount, len-inCount);
					if (inCount==len) {
						     // The reply id in buf[7] must be one more than the request id.
						     // MessageSend.ID + 1 is an int, so for ID 127 it is 128, which no
						     // byte can equal; the wrapped id 0 is accepted explicitly.
						     boolean    isid=MessageSend.ID +1==buf[7];
						    if (MessageSend.ID==127&&buf[7]==0) {
						    	isid=true;
							}
						    
						// packets with another id are step notifications
						if(!isid)
						{
							MessageRecv mrecv=new MessageRecv(buf, inCount);
							byte step=mrecv.readByte();
							if(Controler.onstep!=null)
							Controler.onstep.onStep(step);
							inCount=0;	
							continue;
						}
						return inCount;
					}
				}else{
						Thread.sleep(10);
				}
			}catch (Exception e) {
				// A read failure waits 300 ms and retries within the same timeout.
				Log.e(TAG, "socket read fail."+e.getMessage());
				try {
					Thread.sleep(300);
				} catch (InterruptedException ee) {ee.printStackTrace();
				}
			}

		}
		// Cancel is reported before disconnect, and both are reported before a plain timeout.
		if (iscancel) {
			return TRANSERROR.USERCANCELERROR.toInt();
		}
		
		if(!comm.isConnected())
		{
			return TRANSERROR.DISCONNECTERROR.toInt();
		}
		return TRANSERROR.RECVTIMEOUTERROR.toInt();
	}
	
	/**
	 * Volatile because another thread sets it to stop the polling loops in recv and ReceiveData.
	 */
	public static volatile boolean iscancel=false;
	public static void setcancel(boolean cancel){ 
		iscancel=cancel;
	}
	
	enum TRANSERROR{
		CONNECTERROR(-1),
		SENDERROR(-2),
		RECVTIMEOUTERROR(-3),
		USERCANCELERROR(-4),
		DISCONNECTERROR(-5),
		OTHERERROR(-7);
		private int merr=-7;
		private TRANSERROR(int status) {
			merr=status;
		}
		public int toInt(){
			return merr;
		}
	};
	
	 
	
	/**
	 * Both SENDERROR (-2) and DISCONNECTERROR (-5) map to CONNDISCONNECT; OTHERERROR and any
	 * unlisted value map to OTHERERR.
	 */
	public static CommEnum.COMMRET convertBluetoothCommErr(int err){
		CommEnum.COMMRET ret=CommEnum.COMMRET.OTHERERR;
		if(err==TRANSERROR.CONNECTERROR.toInt())ret=CommEnum.COMMRET.CONNFAIL;
		else if(err==TRANSERROR.SENDERROR.toInt())ret=CommEnum.COMMRET.CONNDISCONNECT;
		else if(err==TRANSERROR.RECVTIMEOUTERROR.toInt())ret=CommEnum.COMMRET.TIMEOUT;
		else if(err==TRANSERROR.USERCANCELERROR.toInt())ret=CommEnum.COMMRET.CANCEL;
		else if (err==TRANSERROR.DISCONNECTERROR.toInt())ret=CommEnum.COMMRET.CONNDISCONNECT;
		else ret=CommEnum.COMMRET.OTHERERR;
		
		return ret;
	}
	
	

	
	/**
	 * Returns the reply length from ReceiveData, SENDERROR when fewer than len bytes were sent, or
	 * OTHERERROR if anything throws.
	 */
	public static int sendandrecv(byte[] send,int len,byte[] recv,int timeout){
		setcancel(false);
		try {
			// Clears buffered input first so stale bytes are not parsed as the reply.
			comm.clear();
			 long startm=System.currentTimeMillis();
			 
			int nsendret=comm.send(send, 0, len);
			
			if (nsendret==len) {
				int r = 0;
				
					DateFormat format1 = new SimpleDateFormat("HH:mm:ss");
					Misc.traceHex(TAG, "MFM60SEND("+format1.format(new Date()) +"):", send,len );
					r = ReceiveData(timeout, recv);
					if (r>0) {
						
						Misc.traceHex(TAG, "MFM60RECV("+format1.format(new Date()) +"):", recv,r );
						
					}
				long t=System.currentTimeMillis()-startm;
	
			    // d is throughput in bytes per second, and Math.max keeps the divisor at least 1.
			    // Example: len 20, r 100 and t 60 ms give 120*1000/60 = 2000.
			    String s=String.format("t=%d sendlen=%d recvlen=%d  d= %d ", t,len,r,(len+r)*1000/Math.max(t, 1));
			    s+=" recvheaderdata="+MfAudioRecord.recvheaderdata;
				Log.w(TAG, s);
				return r;
			}else {
				return TRANSERROR.SENDERROR.toInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		return TRANSERROR.OTHERERROR.toInt();
		}
	}


}
