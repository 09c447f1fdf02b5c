/*
 * Turns bytes into a 16-bit mono PCM square wave at 44100 Hz and plays it through an AudioTrack,
 * with ten samples per bit. packaging wraps the payload in a frame. writeFrame surrounds the frame
 * with idle 1 bits, encodes each byte least significant bit first with an even parity bit, and
 * hands the whole sample queue to the track in one write. Every bit boundary flips the line level
 * and a 1 flips it again mid-bit, with currentLineState carrying the level from one bit to the
 * next. All state is static, so Init must run before any send, and sends must not overlap because
 * they share devBuff.
 */
package com.mf.mpos.audio;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.util.Arrays;

public class MfAudioTrack {

	private static final String LOG_TAG = "mf.audio.track";
	
	/**
	 * Set by registerReceiver and cleared by unregisterReceiver; powerOnPlay plays only when it
	 * exists and reports a headset connected.
	 */
	public static HeadsetPlugReceiver headsetPlugReceiver = null;
	
	public static final int WavMax = 32767;
	public static final int WavMin = -32768;
	public static final int STX_VAL = 0x55;
	public static final int STX_SEND_VAL = 0XAA;
	public static final int ETX_VAL = 0xFF;
	public static final int STARTBIT = 0;
	public static AudioTrack mAudioTrack;
	private static int mAudioSampleFrequency;

	private static int minBufSize;

	/**
	 * Sample templates for one bit, chosen by the level the previous bit ended at (l for state 0,
	 * h for state 1) and by the bit value; filled in Init.
	 */
	private static short[] hStateWrite1;
	private static short[] lStateWrite1;
	private static short[] hStateWrite0;
	private static short[] lStateWrite0;

	/**
	 * Sample queue filled by writeBuff and flushed by writeDev; devBuffIndex counts the queued
	 * samples and writeDev sets it back to 0.
	 */
	private static short[] devBuff;
	private static int devBuffIndex = 0;

	/**
	 * Level the last written bit ended at: 1 means it ended at WavMax, 0 means WavMin.
	 */
	private static int currentLineState;
	static Context mActivity;
	static boolean sendend = false;

	public static void Init(Context act) {

		int lenPerSample = 0;
		currentLineState = 1;
		// Sized for 13500 bits at 10 samples per bit; writeBuff grows it when a longer frame is
		// queued before one writeDev.
		devBuff = new short[135000];
	
		mAudioSampleFrequency = 44100;
		// 44100 / 4410 gives 10 samples per bit, so each half-bit is 5 samples.
		lenPerSample = mAudioSampleFrequency / 4410;
		
		hStateWrite1 = new short[lenPerSample];
		lStateWrite1 = new short[lenPerSample];
		hStateWrite0 = new short[lenPerSample];
		lStateWrite0 = new short[lenPerSample];

		// Indexes below 5 form the first half-bit and the rest form the second. Example from state
		// 1, which ends at WavMax: a 1 is five WavMin then five WavMax, flipping at the boundary
		// and mid-bit and ending at WavMax again; a 0 is ten WavMin, flipping once and leaving the
		// line low.
		for (int i = 0; i < lenPerSample; i++) {
			if (i < lenPerSample /2) {
				hStateWrite1[i] = WavMin ;			
				hStateWrite0[i] = WavMin ;
				lStateWrite1[i] = WavMax;
				lStateWrite0[i] = WavMax;
	
			} else {
				hStateWrite1[i] = WavMax;
				hStateWrite0[i] = WavMin;
				lStateWrite1[i] = WavMin;
				lStateWrite0[i] = WavMax;
			}
		}

		int channel = AudioFormat.CHANNEL_OUT_MONO;
		int format = AudioFormat.ENCODING_PCM_16BIT;
		minBufSize = AudioTrack.getMinBufferSize(mAudioSampleFrequency, channel, format);
		// A repeated Init releases the previous track before replacing it.
		if (mAudioTrack != null) {
			mAudioTrack.release();
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleFrequency, channel, format, minBufSize, AudioTrack.MODE_STREAM);
		
		mAudioTrack
				.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					public void onPeriodicNotification(AudioTrack track) {
					}

					public void onMarkerReached(AudioTrack track) {
						sendend = true;
					}
				});	
		
		mActivity = act;
		// Receiver registration runs on the UI thread when given an Activity; unregistering first
		// keeps a repeated Init from leaving two receivers registered.
		if(mActivity!=null){
			if(mActivity instanceof Activity){
				((Activity)mActivity).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unregisterReceiver();
						registerReceiver();
					}
				});
			}else{
				unregisterReceiver();
				registerReceiver();
			}
		}
	}

    /**
     * Failures are printed and ignored, and the field is cleared either way.
     */
    static void unregisterReceiver(){
		if (headsetPlugReceiver != null) {
			try{
				mActivity.unregisterReceiver(headsetPlugReceiver);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}
		headsetPlugReceiver = null;
    }
    
    /**
     * Any exception is printed and swallowed, so Init still completes.
     */
    static void registerReceiver(){
		try{
		 AudioManager audioManager = (AudioManager) mActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		 headsetPlugReceiver = new HeadsetPlugReceiver(audioManager);
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("android.intent.action.HEADSET_PLUG");
		 mActivity.registerReceiver(headsetPlugReceiver, filter);
		 
		}catch(Exception e){
		    	e.printStackTrace();
		}
    }
        
		/**
		 * Result of the last powerOnPlay: true only if a headset was reported connected at that
		 * time.
		 */
		public static  boolean isplaypoweron=false;
	    public static boolean isconnect(){ 
	      return	 isplaypoweron;
	    }
	    
	    
	    /**
	     * Releases the track without clearing mAudioTrack, so Init must run again before any
	     * further playback.
	     */
	    public static void destory(){

			if (mAudioTrack != null) {
				mAudioTrack.release();
			}
			if(mActivity!=null){
				if(mActivity instanceof Activity){
					((Activity)mActivity).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							unregisterReceiver();
						}
					});
				}else{
					unregisterReceiver();
				}
			}
	    }  
			
	    
	    public static void testvol(){
	    	mAudioTrack.setStereoVolume(1.0f, 1.0f);

	    }

private static void setIdleState(int bits) {
	for (int i = 0; i < bits; i++) {
		writeBit(1);
	}
}

/**
 * Appends count samples from data starting at index 0. devBuff grows to twice its length or to the
 * needed size, whichever is larger; example: a full 135000-sample buffer plus 10 samples grows to
 * 270000.
 */
private static int writeBuff(short[] data, int offset, int count) {
	if (devBuffIndex + count > devBuff.length) {
		devBuff = Arrays.copyOf(devBuff, Math.max(devBuff.length * 2, devBuffIndex + count));
	}
	for(int i=0;i<count;i++){
		devBuff[devBuffIndex] = data[i];
		devBuffIndex++;
	}
	return count;
}

private static void writeDev() {
	// Writes the whole queue in one call, so the track must already be playing.
	int n = mAudioTrack.write(devBuff, 0, devBuffIndex);
	Log.d(LOG_TAG, "writeDev devBuffIndex="+devBuffIndex+" n="+n);
	devBuffIndex = 0;
}

private static void write1() {
	// A 1 ends at the level it started from, so currentLineState keeps its value.
	if (currentLineState == 0) {
		writeBuff(lStateWrite1, 0, lStateWrite1.length);
		currentLineState = 0;
	} else {
		writeBuff(hStateWrite1, 0, hStateWrite1.length);
		currentLineState = 1;
	}
}

/**
 * A 0 holds one level for the whole bit, so the ending level flips.
 */
private static void write0() {
	if (currentLineState == 0) {
		writeBuff(lStateWrite0, 0, lStateWrite0.length);
		currentLineState = 1;
	} else {
		writeBuff(hStateWrite0, 0, hStateWrite0.length);
		currentLineState = 0;
	}
}

/**
 * Values other than 0 and 1 write nothing.
 */
private static void writeBit(int bitData) {
	if (bitData == 1) {
		write1();
	} else if (bitData == 0) {
		write0();
	}
}

/**
 * The parity bit makes the count of 1s even; example: 0x83 has three 1s (bits 0, 1 and 7), so the
 * parity bit is 1. Returns the count of 1s in the byte.
 */
private static int writeByteData(byte byteData, boolean isParityCheck) {
	int mParityCheck = 0;
	for (int i = 0; i < 8; i++) {
		int bitData = (byteData >> i) & 0x01;
		writeBit(bitData);
		mParityCheck = mParityCheck + bitData;
	}

	if (isParityCheck == true) {
		if (mParityCheck % 2 == 0) {
			writeBit(0);
		} else {
			writeBit(1);
		}
	}
	return mParityCheck;
}

/**
 * Counts of idle 1 bits sent before and after each frame.
 */
public static int sendleading =300;
public static int sendleading2 =100;
/**
 * A frame costs 400 idle bits plus 9 bits per byte, so the first 13500-bit buffer holds 1455
 * frame bytes, i.e. 1450 payload bytes; a longer frame grows it.
 */
private static void writeFrame(byte[] frame) {
	// Discards anything still queued so the frame starts on an empty buffer.
	devBuffIndex = 0;
	// leading idle bits
	setIdleState(sendleading);
	for (int i = 0; i < frame.length; i++) {
		writeByteData(frame[i], true);
	}
	// trailing idle bits
	setIdleState(sendleading2);
	
	// play precedes the write so samples go out as they are written; stop follows once writeDev
	// returns.
	mAudioTrack.play();
	writeDev();
	mAudioTrack.stop();
}

/**
 * Plays the single byte 0x83 without parity, 80 samples, appended to whatever is still queued.
 */
public static void testAudio(){
	mAudioTrack.play();   
    int i =0;
    while(i<1)
    {   
    	writeByteData((byte) 0x83,false);
    	i++;
    }   
     
	writeDev();
    mAudioTrack.stop();//停止播放
 }

private static void stopPlay(){
	
}

/**
 * The target is the stream maximum scaled by nMaxVolume percent when that value is above 10 and at
 * most 100, otherwise the full maximum; example: maximum 15 and nMaxVolume 60 give 9. The volume
 * is set only when it differs, and if the stream still reports another value, three raise steps
 * with the volume UI follow.
 */
static void setnMaxVolume(){
	
	 AudioManager audioManager = (AudioManager) mActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	 
   int currentVolume  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前值
     
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取最大值
    
    
    if(nMaxVolume>10&&nMaxVolume<=100){
    maxVolume = maxVolume*nMaxVolume/100;
   }
   
    if(Math.abs(currentVolume-maxVolume)>0)
    {
    	
     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
     Log.w(LOG_TAG, "audioManager.setStreamVolume "+maxVolume);

    }
    
    if(Math.abs(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-maxVolume)>0)
    {

  	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
			AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
			AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	
	    Log.w(LOG_TAG, "audioManager.adjustStreamVolume ");
    }
}
  /**
   * Percentage of the music stream maximum used by setnMaxVolume; values outside 11 to 100 mean
   * the full maximum.
   */
  public static int nMaxVolume=100;
  /**
   * With a headset reported connected, sets the volume and plays 1000 pairs of 0 and 1 bits, 2000
   * bits or 20000 samples, about 0.45 s at 44100 Hz, then returns true; otherwise records and
   * returns false without sound.
   */
  public static boolean powerOnPlay(){
		if (headsetPlugReceiver != null && headsetPlugReceiver.isHeadSetConnect == true) {
			   setnMaxVolume();
		       mAudioTrack.play();
			   for(int i=0;i<1000;i++){
				   writeBit(0);
				   writeBit(1);
			   }
			   writeDev();
			   mAudioTrack.stop();		     
			Log.w(LOG_TAG, "powerOnPlay ");
			isplaypoweron=true;
			return isplaypoweron;
		} else {
			isplaypoweron=false;
			return false;
		}
	
  }
    
  /**
   * 0 sends the whole payload as one frame; a positive value splits it into frames of that many
   * payload bytes.
   */
  public static int sendpacklen =0;
  /**
   * 1 plays the power-on tone before every send.
   */
  public static int sendmode =0;
  
public static void startPlay(byte[] pdata) {
	
	if(sendmode==1)
	{
		powerOnPlay();
	}
	  
	byte[] frame =null;
	int sendlen = 0;
	
	// With sendpacklen 0 an empty payload still sends a 5-byte frame; with chunking an empty
	// payload sends nothing.
	if(sendpacklen ==0)
	{	
		frame =packaging(pdata);
		
		writeFrame(frame);
		
	}else
	{
		
		int packlen = sendpacklen;
		// Example: 250 bytes with sendpacklen 100 go out as frames of 100, 100 and 50 payload
		// bytes, each followed by a 100 ms pause.
		while(pdata.length>sendlen)
		{
			if(pdata.length-sendlen<=packlen)
			{
				packlen=pdata.length-sendlen;
			}
			    
			 byte[] buff =new byte[packlen];
		    System.arraycopy(pdata, sendlen, buff, 0, buff.length);
			 frame =packaging(buff);
			writeFrame(frame);
			sendlen= sendlen+buff.length;
			
			Misc.Sleep(100);
		}
		
		
	}
    MfAudioRecord.recvheaderdata=false;
}

/**
 * Frame layout: 0xAA, a byte holding bpsBase in the top two bits plus the high part of the length,
 * the low byte of the length, the payload, an XOR checksum and 0xFF, five bytes of overhead.
 * Lengths below 16384 keep their high part within the low six bits.
 */
private static byte[] packaging(byte[] pdata) {
	int dataLength = pdata.length;

	int bpsBase = MfAudioRecord.getBpsBase();
		byte[] frame = new byte[dataLength + 5];
		
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) ((dataLength >> 8) + (bpsBase << 6));
		frame[2] = (byte) (dataLength);
		System.arraycopy(pdata, 0, frame, 3, dataLength);
		// 计算CHEKSUN
		int cdata = 0;
		// XORs every byte from the first length byte through the last payload byte; example: 3
		// payload bytes give an 8-byte frame and indexes 1 to 5.
		for (int i = 1; i < frame.length - 2; i++) {
			cdata = cdata ^ frame[i];
		}
		frame[3 + dataLength] = (byte) cdata;
		frame[4 + dataLength] = (byte) 0xFF;
    return frame;
}


  }
