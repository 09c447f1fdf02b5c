/*
 * Turns one BLE GATT connection's callback-driven operations into blocking calls. Each public
 * operation clears the shared result slot objret, starts the platform request, then polls in
 * waitret until a callback stores a status there, the global cancel flag is raised, or the timeout
 * passes. A callback may fill the slot only when the waiting method's name, read from the stack,
 * appears in the flag string it passes to setwaitret2. There is a single slot, so operations must
 * run one at a time and off the main thread. Notification bytes bypass the slot and are queued in
 * queueData for readers.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.mf.mpos.message.MessageComm;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothDeviceHelper {
	/**
	 * Runs on its own HandlerThread started in the constructor and is handed out through
	 * getHandler.
	 */
	private final Handler handler;
	private BluetoothDevice bledevice = null;
	private Context context;
	private BluetoothGattCallbackItem callback = new BluetoothGattCallbackItem();
	private BluetoothGatt bluetoothGatt = null;
	private Handler mMainHandler = null;
	private final String TAG = "BluetoothDeviceHelper";
	
	
	  
	public BluetoothDeviceHelper(Context context) {
		bledevice = null;
		this.context = context; 
		mMainHandler = new Handler(context.getMainLooper());
		HandlerThread hd = new HandlerThread(TAG);
		hd.start();
		handler = new Handler(hd.getLooper());
	}
	/**
	 * Resolves the MAC through the adapter; it must run before connect, isItem, getConnectionState
	 * or getBluetoothGatt, which all dereference the device.
	 */
	public void setDevice(String  mac) {
		bledevice =  getRemoteDevice(mac);
	}
	public Handler getHandler() {
		return handler;
	}
	public BluetoothDevice getDevice() { 
		return bledevice;
	}
	/**
	 * Exact, case-sensitive comparison of address strings, so "aa:bb:…" and "AA:BB:…" do not
	 * match.
	 */
	public boolean isItem(BluetoothDevice device) {
		return getDevice().getAddress().compareTo(device.getAddress()) == 0;
	}
	/**
	 * Asks the system service rather than reading m_isConnected, so the two can disagree.
	 */
	public int getConnectionState() {
		BluetoothManager blueManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		int ret = blueManager. getConnectionState(getDevice(), BluetoothProfile.GATT);
		appendLine("getConnectionState " + ret);
		return ret;
	}
	/**
	 * Set true only by connect when the state callback reports STATE_CONNECTED, and cleared by the
	 * STATE_DISCONNECTED callback.
	 */
	boolean m_isConnected = false;
	public boolean isConnected() {
		appendLine("isConnected " + m_isConnected);
		return m_isConnected;
	}
	/**
	 * Each completion callback logs and hands its status or new state to setwaitret2, together
	 * with the names of the helper methods it may complete. Notifications go to queueData instead.
	 */
	class BluetoothGattCallbackItem extends BluetoothGattCallback {
		public BluetoothGattCallbackItem() {
		}
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			appendLine("onConnectionStateChange status=" + status + " newState=" + newState);
			switch (newState) {
			case BluetoothProfile.STATE_DISCONNECTED:
				appendLine("STATE_DISCONNECTED");
				break;
			case BluetoothProfile.STATE_CONNECTING:
				appendLine("STATE_CONNECTING");
				break;
			case BluetoothProfile.STATE_CONNECTED:
				appendLine("STATE_CONNECTED");
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				appendLine("STATE_DISCONNECTING");
				break;
			}
			// Marks the link down and the wait as ended by disconnect (-2). If the pending wait is
			// connect or disconnect, setwaitret2 then replaces it with newState.
			if(newState == BluetoothProfile.STATE_DISCONNECTED){
				m_isConnected = false;
				setdisconnect(); 
			}
			setwaitret2("connect|disconnect" , newState);
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			appendLine("onServicesDiscovered status=" + status);
			// The raw GATT status is stored; discoverServices treats only GATT_SUCCESS (0) as
			// success.
			setwaitret2("discoverServices" , status);
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			appendLine("onCharacteristicRead status = " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				appendLine(bytes2String(characteristic.getValue()));
			}
			setwaitret2("readCharacteristic" , status);
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			appendLine("onCharacteristicWrite status=" + status);
			setwaitret2("writeCharacteristic" , status);
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			appendLine("onCharacteristicChanged:" + bytes2String(characteristic.getValue()));
			byte[] value = characteristic.getValue();
			// The bytes of one notification are appended in order while holding the queue's
			// monitor, the same monitor CommBlE.recv takes around each poll.
			synchronized (queueData) {
				for (int i = 0; i < value.length; i++) {
					queueData.add(value[i]);
				}
			}
			appendLine("onCharacteristicChanged: queueData size = " + queueData.size());
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			appendLine("onDescriptorRead status=" + status + ":");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				appendLine(bytes2String(descriptor.getValue()));
			}
			setwaitret2("readDescriptor" , status);
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			appendLine("onDescriptorWrite status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				appendLine(bytes2String(descriptor.getValue()));
			}
			setwaitret2("writeDescriptor" , status);
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			appendLine("onReliableWriteCompleted status=" + status);
			setwaitret2("executeReliableWrite" , status);
		}
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			appendLine("onReadRemoteRssi rssi=" + rssi + " status=" + status);
			setwaitret2("readRemoteRssi" , status);
		}
	};
	/**
	 * Null while a wait is pending; otherwise a callback's status or state, or -1 for cancel, -2
	 * for disconnect, -3 for timeout.
	 */
	Object objret = null;
	/**
	 * Set by waitret to the caller's method name. setwaitret2 accepts a callback result only if
	 * this name occurs inside the callback's flag.
	 */
	String waitfuncname;
	void setwaittimeout(){
		objret = -3;
	}
	void setwaitcancel(){
		objret = -1;
	}
	void setdisconnect(){
		objret = -2;
	}
	/**
	 * Must run before the GATT request starts: a fast callback could store its result before the
	 * wait begins, and clearing afterwards would erase it.
	 */
	void beginwaitret(){
		objret = null;
	}
	boolean	isMainThread(){
		return  Thread.currentThread().getId() == context.getMainLooper().getThread().getId();
	}
	/**
	 * Uses a 1000 ms default; the caller-name lookup in the other overload skips this frame.
	 */
	private Object waitret(){
		return waitret(1000);
	}
	private Object waitret(int timeout){ 
		// The calling method's name decides which callback may complete this wait
		StackTraceElement[] ss = new Exception().getStackTrace();
		waitfuncname= ss[1].getMethodName();
		// ss[0] is waitret(int) itself. When it is reached through waitret(), ss[1] is "waitret",
		// so ss[2] is taken. For example, writeDescriptor → waitret() → waitret(1000) yields
		// "writeDescriptor".
		if(waitfuncname.compareTo("waitret")==0){
			waitfuncname= ss[2].getMethodName();
		} 
		appendLine("waitret begin " + waitfuncname );
		// On the main thread no polling happens, and objret is returned as it stands, normally
		// still null after beginwaitret.
		if(isMainThread()){
			appendLine("waitret not end (MainThread!!!)" + waitfuncname );
		}else{
			long startm = System.currentTimeMillis();
			while(System.currentTimeMillis() - startm < timeout &&
					objret==null && 
					!MessageComm.iscancel){
				// Polling in 100 ms steps means a result is seen up to about 100 ms late; a 5000
				// ms wait makes about 50 checks.
				sleep(100);
			}
			// A stored result takes precedence over cancel, and cancel over timeout, so off the
			// main thread the returned value is never null.
			if(objret!=null){
				appendLine("waitret end " + waitfuncname + " " + objret.toString());
			}else if(MessageComm.iscancel){
				appendLine("waitret end " + waitfuncname  + " cancel");
				setwaitcancel();
			}else{
				appendLine("waitret end " + waitfuncname  + " timeout");
				setwaittimeout();
			}
			
		}
		return objret;
	}
	public BluetoothDevice getRemoteDevice(String mac){
		BluetoothManager blueManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return blueManager.getAdapter().getRemoteDevice(
				mac);
	}
	/**
	 * Connects with autoConnect true and waits up to 5 s for a state change. For example, newState
	 * 2 (STATE_CONNECTED) sets the flag, while a timeout's -3 leaves it as it was.
	 */
	public boolean connect() {
	  	boolean autoConnect =  true;  
	  	beginwaitret();
		bluetoothGatt = getDevice().connectGatt(context,autoConnect, callback);
		if(bluetoothGatt !=null ){
			appendLine("connectGatt" + " "+ getDevice().getAddress());
			Object obj =  waitret(5000);
			if(obj!=null){
				// Only STATE_CONNECTED sets the flag; STATE_DISCONNECTED clears it in the callback,
				// and negative wait codes leave it unchanged.
				int newState = (int)obj;
				if(newState==BluetoothProfile.STATE_CONNECTED){
					m_isConnected = true;
				}
			}
			 
		}
		return isConnected();
	}
	/**
	 * Waits up to 1 s for the STATE_DISCONNECTED callback, which clears m_isConnected. If it has
	 * not arrived, the flag is unchanged and its negation is returned.
	 */
	public boolean disconnect() {
		beginwaitret();
		getBluetoothGatt().disconnect();
		appendLine("disconnect" + " "+ getBluetoothGatt().getDevice().getAddress());
		waitret(1000);
		return !isConnected();
	}
	/**
	 * A timeout (-3), cancel (-1) or disconnect (-2) fails the GATT_SUCCESS comparison, so each
	 * yields false.
	 */
	public boolean discoverServices() {
		beginwaitret();
		boolean ret =  getBluetoothGatt().discoverServices();
		if(ret){
			int status = (int) waitret(5000);
			ret = status ==(BluetoothGatt. GATT_SUCCESS);
		}
		appendLine("discoverServices " + ret);
		return ret;
	}
	/**
	 * Looks up once, then loops while the result is null and tries remain. If the service never
	 * appears, this makes four lookups and three discoveries in total.
	 */
	public BluetoothGattService getService(UUID uuid) {
		BluetoothGattService s= getBluetoothGatt().getService(uuid);
	 
		int trycount=3;
		while(s==null&&trycount>0){
			s= getBluetoothGatt().getService(uuid);
			trycount--;
			if(s==null){
				discoverServices(); 
			}
		} 
		appendLine("getService "+ uuid.toString() + " "+(s!=null));
		return s;
	}
	public void close() {
		appendLine("close"+ " "+ getBluetoothGatt().getDevice().getAddress());
		getBluetoothGatt().close();
	}
	/**
	 * Changes only the local notification setting; there is no callback for it, so there is no
	 * wait.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic value, boolean enable) {
		boolean ret =  getBluetoothGatt().setCharacteristicNotification(value, enable);
		appendLine("setCharacteristicNotification enable " + enable + " ret = " +  ret);
		return ret;
	}
	/**
	 * Returns whether the write was started; the wait only paces the next request, and the
	 * callback's status is not checked.
	 */
	public boolean writeDescriptor(BluetoothGattDescriptor descriptor ) {
		beginwaitret();
		boolean ret = getBluetoothGatt().writeDescriptor(descriptor);
		appendLine("writeDescriptor " + ret);
		if(ret){
			waitret();
		}
			
		return ret;
	}
	public boolean readDescriptor(BluetoothGattDescriptor descriptor ) {
		beginwaitret();
		boolean ret = getBluetoothGatt().readDescriptor(descriptor);
		appendLine("readDescriptor " + ret);
		if(ret){
			waitret();
		}
		return ret;
	}
	public boolean readRemoteRssi() {
		beginwaitret();
		boolean ret = getBluetoothGatt().readRemoteRssi();
		appendLine("readRemoteRssi " + ret);
		if(ret){
			waitret();
		}
		return ret;
	}  
	/**
	 * True only when the read started and its callback reported GATT_SUCCESS; any negative wait
	 * code gives false.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic value) {
		beginwaitret();
		boolean ret = getBluetoothGatt().readCharacteristic(value);
		appendLine("readCharacteristic " + ret);
		if(ret){
			int status = (int) waitret();
			ret = status ==(BluetoothGatt. GATT_SUCCESS);
		}
		return ret;
	} 
	public boolean writeCharacteristic(BluetoothGattCharacteristic value) {
		beginwaitret();
		boolean ret = getBluetoothGatt().writeCharacteristic(value);
		appendLine("writeCharacteristic value=" + bytes2String(value.getValue()) + " ret=" + ret);
		if(ret){
			int status = 	(int) waitret();  
			ret = status ==(BluetoothGatt. GATT_SUCCESS);
		}
		return ret;
	}
	private void sleep(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) { 
			e.printStackTrace();
		}
	}
	/**
	 * Creates a connection lazily, with a fresh callback object and without waiting, when none
	 * exists, so any operation can start a connect implicitly.
	 */
	public BluetoothGatt getBluetoothGatt() {
		if (bluetoothGatt == null) {
			callback = new BluetoothGattCallbackItem();
			 
				bluetoothGatt = getDevice().connectGatt(context,true, callback);
			 
		}
		return bluetoothGatt;
	}
 
	private void appendLine(String s) {
		Log.v(TAG, s);
		  
	}
	/**
	 * The loop stops at len - index. With index 0, as in every call here, it formats b[0..len-1];
	 * for example {0x0A, 0xFF} gives "[0AFF]".
	 */
	String bytes2String(byte[] b, int index, int len) {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		for (int i = index; i < len - index; i++) {
			ret.append(String.format("%02X", b[i]));
		}
		ret.append("]");
		return ret.toString();
	}
	String bytes2String(byte[] b) {
		if(b==null)
			return "null";
		return bytes2String(b, 0, b.length);
	}
	/**
	 * Filled by onCharacteristicChanged and drained by CommBlE's available, recv and clear.
	 */
	public ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();

	/**
	 * Substring match: waitfuncname "connect" or "disconnect" both occur in "connect|disconnect".
	 * A result whose flag does not contain the waiting name is logged and dropped, leaving objret
	 * unchanged.
	 */
	private void setwaitret2(String flag,int newState) {
		if(waitfuncname !=null &&(flag.indexOf(waitfuncname) !=-1))
			objret =newState;
		else{
			appendLine("setwaitret2 error !!!"  
					+" newState="+ newState 
					+" waitfuncname="+ waitfuncname  
					+" flag="+ flag );
		}
	} 
}
