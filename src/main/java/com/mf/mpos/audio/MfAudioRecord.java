/*
 * Captures mono 16-bit PCM at 44100 Hz on a background thread, either from AudioRecord or, when
 * testfilename is set, from a file under the SD "audio" directory. Each chunk goes to the native
 * decoder, whose output bytes go to queueData; chunks can also be kept for a wave file written on
 * stop and copied to queueComm. startRecord and stopRecord coordinate with the thread only through
 * isRecording and the status field, polling with sleeps and giving up after a fixed number of
 * tries. The decoder mode is m_decodeFlag[0] minus 1 together with m_bpsBase, so both should be
 * set before starting.
 */
package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.Misc;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MfAudioRecord {
	
	private final static String LOG_TAG = "mf.audio.record";
	
	private static AudioRecordThread mAudiorecordthread;
	private static int sampleRateInHz = 44100;
	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	private static boolean isRecording = false;
	private static ArrayList<short[]> listSave = new ArrayList<short[]>();
	/**
	 * Decoded bytes are appended here one Byte at a time; this class only adds to the queue.
	 */
	public static ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();
	public static ConcurrentLinkedQueue<short[]> queueComm = new ConcurrentLinkedQueue<short[]>();


	
	
	private static boolean m_comm = false;
	private static boolean m_save = false;
	
	/**
	 * The thread sets it to 1 after trying to open its input and to 2 when it finishes.
	 * startRecord and stopRecord set it back to 0.
	 */
	static private int status=0;  //0 初始　１正在录音　２停止 

	
	/**
	 * wavTotal grows by each chunk's sample count, and startRecord does not reset it because
	 * initTotal is empty.
	 */
	public static  int wavTotal = 0;
	public static  int bit0Total = 0;
	
	
	public static  int bit1Total = 0;
	public static  int byteTotal = 0;
	public static  int dataTotal = 0;
	public static  String dataStr="";
	
	
	
	private static int m_bpsBase =1;
	
	
	/**
	 * getfunctype subtracts 1 from the first element, so the default {1,0} selects mode 0.
	 */
	private static int m_decodeFlag[] = {1,0};
	
	public static void setDecodeFlag(int []_flag){
		// Keeps the caller's array itself, so when the test-file path writes m_decodeFlag[0] = 3,
		// that array changes too.
		m_decodeFlag = _flag;
	}
	
	

	public static void setBpsBase(int bpsbase) {
		m_bpsBase = bpsbase;
		Log.w(LOG_TAG, "setBpsBase " + bpsbase);
	}
	public static  int getBpsBase() {
		
		return m_bpsBase;
	}
	
	
	
	public static void initParam() {
	}
	
	public static void initTotal() {
	}
	
	public static void startRecord(boolean save, boolean comm) {
		Log.i(LOG_TAG, "startRecord "   );
		// Waits up to 100 × 100 ms, about 10 s, for a previous session to reach status 0, then
		// proceeds anyway.
		int ntry = 100;
		while(status!=0 && ntry>0) {
			Misc.Sleep(100);
			Log.e(LOG_TAG, "startRecord wait status " + status  );
			ntry--;
		}
	
		m_save = save;
		m_comm = comm;
		isRecording = true;	
		recvheaderdata = false;
		listSave.clear();
		
		initParam();
		initTotal();
		byte []bver = new byte[64];
		NativeAudioDecode.lib_ver(bver);
		String ver =MfAudioMisc.BytesToStrByJni(bver);
		Log.w(LOG_TAG, "lib ver:" +  ver  );
		
		// Status is zeroed before the thread starts, so the wait below only ends once the new
		// thread reports 1.
		status = 0;
		mAudiorecordthread = new AudioRecordThread();
		mAudiorecordthread.start();
		
		
		ntry = 100;
		while(status!=1 && ntry>0) {
			Misc.Sleep(100);
			Log.i(LOG_TAG, "startRecord wait status2 " + status  );
			ntry--;
		}
		
	}
	
	static String testfilename = null;
	
	
	public static  void stopRecord() {
		if(isRecording == false) return;
		// Clearing the flag ends the thread's read loop. The wait then allows up to 100 × 300 ms,
		// about 30 s, for status 2 before saving.
		isRecording = false;
		int ntry = 100;
		while(status!=2 && ntry>0) {
			Misc.Sleep(300);
			Log.i(LOG_TAG, "stopRecord wait status " + status  );
			ntry--;
		}
				
		if (m_save) {
			saveData();
			listSave.clear();
		}
		
		
		// Returning status to 0 lets the next startRecord skip its first wait.
		status = 0;
		
	}
	
	public static  void decode_mode_init() {
	           Log.w(LOG_TAG, "decode_mode_init " + getfunctype() + " "+ m_bpsBase);  		                	
	           NativeAudioDecode.decode_mode_init(getfunctype(),m_bpsBase);	               
	}
	public static  int decode_mode_proc(short []wavBuff, int wavCount,byte[] dataBuff,int[] dataCount) {
		return NativeAudioDecode.decode_mode_proc(getfunctype(), wavBuff, wavCount, dataBuff, dataCount);
	}
	
	static int getfunctype() {
		return (m_decodeFlag[0] - 1);
	}
		
	
	
	public static int  audioSource = MediaRecorder.AudioSource.MIC;
	private static  class AudioRecordThread  extends Thread {
		/**
		 * Ten times the minimum buffer size. The read buffer in run allocates this many shorts,
		 * and each read asks for that many samples.
		 */
		int bufSizeInBytes = 10*AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		
      public AudioRecordThread() {
        }
      
      
      AudioRecord createAudioRecord() {
    	  // Builds the first instance plus up to nine retries 500 ms apart. An instance that is
    	  // still uninitialized after the last try is returned as it is.
    	  int trycount = 10;    	    	    	  
    	  AudioRecord ret = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufSizeInBytes); 	      		
  		  Log.i(LOG_TAG, "mAudioRecord.getState() " + ret.getState()  );
  		  while (ret.getState() == AudioRecord.STATE_UNINITIALIZED && trycount>0) {
  			  trycount--;
			  if(trycount>0) {
				  ret.release(); 
				  Misc.Sleep(500);
				  Log.e(LOG_TAG, "new AudioRecord  trycount=" + trycount);
				  ret = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufSizeInBytes);     		  
			  }  
			  
			}
  		  return ret;
      }
      

      
      public void run()
      {      
    	 AudioRecord  mAudioRecord = null;
    	
          try
          {
        	  
        	  status = 0;        	
        	  
        	  // Reading from a file forces decoder mode 3 − 1 = 2 and bps base 1 before
        	  // decode_mode_init runs.
        	  if(testfilename!=null) {
        		  m_decodeFlag[0] = 3;
        		  m_bpsBase = 1;
        	  }
        	  
               int mLen = bufSizeInBytes;
                                                    	
               // Runs at the start of every session, so the decoder picks up the current mode and
               // bps base.
               decode_mode_init();
                                                 
               short[] rbuf = new short[mLen];
               FileInputStream fs = null;
               
             if(testfilename == null) {
            	 try {           	                      	                      	           		               		
            		mAudioRecord = createAudioRecord();
             		mAudioRecord.startRecording();
                 	 }  catch (Exception e){
                    	    e.printStackTrace();
               		}
             }else{
            		String filePath = MfAudioMisc.getSDPath("audio", testfilename);
             		fs = new FileInputStream(filePath);
             }
             	status = 1;
                while (isRecording) {    
                	int rlen = 0;
                	if(testfilename==null){
                		rlen = mAudioRecord.read(rbuf,0,mLen);
                	}else{
                   		 byte[] b2 = new byte[mLen * 2];                		
                   		int llen = fs.read(b2,0,mLen*2);
                   		
                   		// End of file ends the loop, so the thread reaches status 2 without
                   		// stopRecord being called.
                   		if (llen == -1) break;
                   		// little-endian 16-bit PCM samples
                   		for(int i=0;i <llen;i+=2){                   			
                 		    // The low byte comes first, and masking it with 0xff stops sign
                 		    // extension while the high byte keeps the sign. For example, bytes
                 		    // 0x34, 0x12 give 0x1234, and bytes 0x00, 0xFF give -256.
                 		    rbuf[i/2] = (short)( ( b2[i+1] << 8  | b2[i+0] & 0xff));                 		    
                   			                   			                   			
                   		}
                   		rlen = llen/2;
                	}
                	if (rlen > 0) 
                	{                                          
                		// rbuf is overwritten by the next read, so each saved, queued or decoded
                		// chunk needs its own copy.
                		short tmpBuf[] = new short[rlen];
                   		System.arraycopy(rbuf, 0, tmpBuf, 0, rlen);                          			
                  					
   						wavTotal += rlen;   
   						if(m_save) listSave.add(tmpBuf);
   						if(m_comm) {
   							queueComm.add(tmpBuf);
   							// Once more than 100 chunks are waiting, the whole queue is dropped
   							// rather than trimmed.
   							if(queueComm.size()>100) queueComm.clear();   							
   						}
   						decodeF2FWave(tmpBuf);	
                	}	
                }             
              
                if(testfilename==null){
                	    try {
                			if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED){
                				mAudioRecord.stop();
                				// Polls every 100 ms until the recorder reports stopped, and only
                				// then releases it.
                				while (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                      				Log.w(LOG_TAG," wait ! AudioRecord.RECORDSTATE_STOPPED ");
                					Misc.Sleep(100);                				
                				}             							
                			}else{
                				Log.w(LOG_TAG,"stop mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED");                				
                			}
                			mAudioRecord.release();
                			mAudioRecord = null;
                	    }  catch (Exception e){
                		    e.printStackTrace();
                	    }
                }else{
                	fs.close();
                }
                							
          }
          catch (Throwable t)
          {
        	  String err = t.toString();
        	  Log.e(LOG_TAG,err);
          }
          
		  
		  // Reached after a normal exit and after any Throwable caught above, so stopRecord's wait
		  // can end.
		  status = 2;
      }     
    }    
	
	
	public static void decodeF2FWave(short[] shortArrlist) {
		 decodeF2FWave1(shortArrlist);
	
	}
	
	
	
	
	
	public static boolean recvheaderdata = false;
	private static void decodeF2FWave1(short[] perWave) {		
		
			// Each chunk gets a fresh 4096-byte output buffer, and the native call reports how
			// many bytes it filled in dataCount1[0].
			byte[] dataBuff1 = new byte[4096];
			int[] dataCount1 = new int[1];
			dataCount1[0] = 0;

             
            int rtn = decode_mode_proc(perWave, perWave.length, dataBuff1, dataCount1); 
            
            
            // recvheaderdata stays true until the next startRecord clears it.
            if (rtn == 1) {
            	recvheaderdata = true;
            }

            

           if (dataCount1[0] > 0) {
                  for (int i = 0; i < dataCount1[0]; i++) {	                	  	                   	                  	                     	                      
                	  queueData.add(dataBuff1[i]);
                   }
                  Log.d(LOG_TAG, "recv data1:" +  dataCount1[0]);	                 
            }

		
	}
	
	
	

	private static void saveData() {		
		
		// The first pass sums sample counts to size the byte array at two bytes per sample. The
		// second pass writes each sample low byte first, so 0x1234 becomes 0x34 then 0x12.
		int bufsize = 0;
		int setcount = listSave.size();
		for(int i=0;i<setcount;i++){
			short[] item = listSave.get(i);
			bufsize += item.length;
		}		
		
		byte[] data = new byte[bufsize * 2];
		int offset = 0;			
		
		if(setcount != listSave.size()) Log.w(LOG_TAG ,"save error");
		
		for(int i=0;i<setcount;i++){
			short[] item = listSave.get(i);
			for(int j=0;j<item.length;j++){
				data[offset + 1] = (byte)((item[j] >> 8) & 0xff);
				data[offset] = (byte)(item[j] & 0xff);
				offset += 2;
			}			
		}
		
		
		String fileName = MfAudioMisc.get_date_time("yyyyMMddHHmmss") + "-" + paramstr;
		String filePath = MfAudioMisc.getSDPath("audio", fileName);
		MfAudioMisc.saveWaveFile(filePath, data, sampleRateInHz);
	}
	
	public static int  leadingnumber, npacklen,nfudu;
	public static String  paramstr;

}
