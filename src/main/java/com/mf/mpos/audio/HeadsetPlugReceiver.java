/*
 * Tracks wired-headset and Bluetooth hands-free state in the public flags isHeadSetConnect and
 * isHFPConnect, dispatching each broadcast by its action. A wired plug or unplug also notifies
 * Controler.listener, and plugging in raises music volume to its maximum through the AudioManager
 * kept from construction. A close-system-dialogs broadcast whose reason is the Home key is only
 * logged.
 */
package com.mf.mpos.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.mf.mpos.pub.Controler;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	final String TAG = "HeadsetPlugReceiver";

	public boolean isHeadSetConnect = false;
	public boolean isHFPConnect = false;
	final String SYSTEM_DIALOG_REASON_KEY = "reason";  
	final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";  
	AudioManager m_am = null;
	
	
	public int sessionid = 0;
	 
	/**
	 * 构造
	 * 
	 * @param am
	 */
	public HeadsetPlugReceiver(AudioManager am) { // 初始化是否有带连接，构造实例

		// Seeds the wired flag from the current state, so it is correct before the first plug
		// broadcast arrives.
		isHeadSetConnect = am.isWiredHeadsetOn();
		m_am = am;

	}

	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "HeadsetPlugReceiver: " + intent.getAction() + " "+ intent.getExtras());

		if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
					-1);			
			Log.i(TAG, "HeadsetPlugReceiver state: " + state + " AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED="+ AudioManager.SCO_AUDIO_STATE_CONNECTED);
			

			// Only the connected SCO state sets the flag. Other states, and the -1 default when
			// the extra is missing, leave it unchanged, so the flag is cleared only by a Bluetooth
			// disconnect below.
			if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
				if(isHFPConnect == false) {
					isHFPConnect = true;
				}	
				Log.i(TAG, "isHFPConnect = " + isHFPConnect);
				
			} 
			
			
		} else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			// 监听蓝牙耳机的连接状态
			if(intent.hasExtra(BluetoothProfile.EXTRA_STATE)){
				
			// Intermediate states such as connecting or disconnecting match neither branch and
			// keep the previous value.
			if(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)==BluetoothProfile.STATE_CONNECTED)
			{
					isHFPConnect = true;
			} else if (intent.getIntExtra(
					BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_DISCONNECTED) {
				
				isHFPConnect = false;
				Log.i(TAG, "isHFPConnect = " + isHFPConnect);
			}
			}
		}else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
			if (intent.hasExtra("state")) {

				// The plug state is 0 for unplugged and 1 for plugged; any other value is ignored.
				if (intent.getIntExtra("state", 0) == 0) { // 是否插入
					
						isHeadSetConnect = false;
						MfAudioTrack.isplaypoweron = false;
						Controler.listener.device_Plugout("");
				} else if (intent.getIntExtra("state", 0) == 1) {
					isHeadSetConnect = true;
					Controler.listener.device_Plugin("");
					// A flags value of 0 changes the volume without showing the system volume UI.
					m_am.setStreamVolume(AudioManager.STREAM_MUSIC, m_am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
									
				}
			}
		}else if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){  
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);  
			if (reason != null) {  
			if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {  
			//home键处理 
				Log.i(TAG, "home key press");
			}  
			} 
		}
	}
	
	

}
