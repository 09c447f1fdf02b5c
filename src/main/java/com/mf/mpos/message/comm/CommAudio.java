/*
 * Implements IComm over the phone's audio path by delegating to the MfAudioRecord and MfAudioTrack
 * classes, whose static fields and methods are used throughout. connect parses the address string
 * into key/value settings, writes them into those static fields, starts recording and powers on
 * playback. send plays a copy of the frame, and recv drains bytes from the recorder's queue.
 * Because all state is static, every instance shares one audio link.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public class CommAudio implements IComm {
	String TAG = "CommAudio";

	/**
	 * Defaults to flag[0]=1, flag[1]=0; one named handset model gets 1 and 1. flag[2] stays 0, and
	 * connect can override the first two through dflag0 and dflag1.
	 */
	private void getDecodeFlag(int[] flag) {
		String model = Build.MODEL;
		flag[0] = 1;
		flag[1] = 0;
		if ("HUAWEI G750-T01".equals(model)) {
			flag[0] = 1;
			flag[1] = 1;
		}
	}

	private String serror;

	public static Map<String, String> connectparse(String address) {
		return ModelConnectInfo.connectparse(address);
	}
	/**
	 * An existing connection returns true before any settings are applied. Absent keys reset
	 * sendpacklen, audioSource and sendmode to defaults, but leave sendleading, sendleading2 and
	 * nMaxVolume as they were. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public boolean connect( String address) {
		if (MfAudioTrack.isconnect()) {
			Log.w(TAG, "connect    MfAudioTrack.isconnect()");
			return true;
		}

		boolean save = false;
		int nBpsBase = 0;

		Map<String, String> c = connectparse(address);

		if (c.containsKey("audiosave")) {
			save = c.get("audiosave").equals("1");
			
			if (save) {
				// The address's numeric values are joined with '-', so {3, 5, 7} becomes "3-5-7".
				int[] p = ModelConnectInfo.AddressToValue(address);
				String s = "";
				for (int i = 0; i < p.length; i++) {
					if (i != 0)
						s += "-";
					s += p[i];
				}
				MfAudioRecord.paramstr = s;
			}

		}

		if (c.containsKey("setBpsBase")) {
			int value = Integer.parseInt(c.get("setBpsBase"));
			// Only 0 or 1 is accepted; any other value leaves nBpsBase at 0.
			if (value >= 0 && value <= 1) {
				nBpsBase = value;
			}
		}

		if (c.containsKey("sendleading")) {
			int value = Integer.parseInt(c.get("sendleading"));
			MfAudioTrack.sendleading = value;
		}
		if (c.containsKey("sendleading2")) {
			int value = Integer.parseInt(c.get("sendleading2"));
			MfAudioTrack.sendleading2 = value;
		}
		if (c.containsKey("nMaxVolume")) {
			int value = Integer.parseInt(c.get("nMaxVolume"));
			MfAudioTrack.nMaxVolume = value;
		}
		if (c.containsKey("nsendpacksize")) {
			int value = Integer.parseInt(c.get("nsendpacksize"));
			MfAudioTrack.sendpacklen = value;
		} else
			MfAudioTrack.sendpacklen = 0;

		int[] flag = new int[3];
		getDecodeFlag(flag);
		
		
		if (c.containsKey("dflag0")) {
			int value = Integer.parseInt(c.get("dflag0"));
			flag[0] = value;
		}
		if (c.containsKey("dflag1")) {
			int value = Integer.parseInt(c.get("dflag1"));
			flag[1] = value;
		}
		
		if (c.containsKey("audioSource")) {
			int value = Integer.parseInt(c.get("audioSource"));
			MfAudioRecord.audioSource = value ;
		}else
			MfAudioRecord.audioSource = AudioSource.MIC;
		
		
		if (c.containsKey("sendmode")) {
			int value = Integer.parseInt(c.get("sendmode"));
			MfAudioTrack.sendmode = value ;
		}else
			MfAudioTrack.sendmode = 0;
		
		
		
		MfAudioRecord.setDecodeFlag(flag);

		MfAudioRecord.setBpsBase(nBpsBase);
		MfAudioRecord.startRecord(save  , false);
		MfAudioTrack.powerOnPlay();
		// A short pause before checking whether playback reports connected.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return MfAudioTrack.isconnect();
	}

	public void disconnect( ) {
		MfAudioRecord.stopRecord();
		MfAudioTrack.isplaypoweron= false;
	}
 
	/**
	 * Copies len bytes starting at index, so index 2 and len 3 take senddata[2..4]. It reports len
	 * as sent whatever the playback does.
	 */
	public int send(byte[] senddata, int index, int len) {
		MfAudioRecord.recvheaderdata = false;
		byte[] frame = new byte[len];
		for (int i = 0; i < len; i++) {
			frame[i] = senddata[index + i];
		}
		MfAudioTrack.startPlay(frame);
		
		return len;
	}


	public int available() {
		return MfAudioRecord.queueData.size();
	}

	/**
	 * Stops at the first empty poll, so it may return fewer than len bytes, or 0.
	 */
	public int recv(byte[] recvdata, int index, int len) {
		int i = 0;
		for (; i < len; i++) {
			if(MfAudioRecord.queueData.isEmpty()){
				break;
			}
			recvdata[i + index] = MfAudioRecord.queueData.poll();
		}
		return i;
	}

	 
	public void init(Context ct) {
		MfAudioTrack.Init(ct);
	}

	public void destory() {
		disconnect();
		MfAudioTrack.destory();
	}

	public boolean isConnected() {
		return MfAudioTrack.isconnect();
	}
	/**
	 * Drains in 1024-byte reads until the queue reports empty, discarding the data.
	 */
	public void clear() {
		while (available() > 0) {
			byte[] bret = new byte[1024];
			recv(bret, 0, bret.length);
		}
	}

	 
}
