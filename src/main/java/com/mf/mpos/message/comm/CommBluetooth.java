/*
 * Provides a Bluetooth RFCOMM transport behind IComm. connect resolves a MAC address or device
 * name, waits for bonding, opens one of three socket kinds, and starts a reader thread. That
 * thread copies incoming bytes into a queue, which recv and available drain without blocking,
 * while send writes straight to the socket. A broadcast receiver registered by init fills a
 * name-to-address map during discovery and flags ACL disconnects, which isConnected reads.
 * MessageComm.iscancel ends every polling loop early.
 */
package com.mf.mpos.message.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Misc;
import com.newwmlab.bluetoothconn.DeviceDependency;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommBluetooth implements IComm {
	String TAG = "CommBlue";

	private final static UUID BT_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final static UUID CUSTOM_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice mCurrentDevice = null;
	private BluetoothSocket mSocket = null;
	/**
	 * Time of the last socket close or failed connect attempt; connect uses it to space attempts
	 * at least 2 s apart.
	 */
	long stick = 0;
	private String serror;
	/**
	 * Socket kind: 0 is an insecure service-record socket, 1 a secure service-record socket, 2 a
	 * reflective insecure socket on channel 6. After a fallback it holds the kind that worked.
	 */
	int type = 0;

	/**
	 * Synchronized because the receiver adds entries from its callback while bluenametoblueMac
	 * polls the map on the calling thread.
	 */
	Map<String, String> bluenames = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Looks for a bonded device with this exact name first. Otherwise it runs discovery and polls
	 * the map that the receiver fills, returning null on timeout or cancel.
	 */
	String bluenametoblueMac(String bluename) {

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		}

		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		for (BluetoothDevice d : devices) {
			if (bluename.equals(d.getName())) {
				return d.getAddress();
			}
		}
		// not bonded yet: discover and wait for the receiver to report the name
		btAdapter.startDiscovery();
		// Cleared after discovery starts, so only names found during this search can match.
		bluenames.clear();

		// 100 polls of 100 ms give a search of about 10 s.
		int bond_nonecount = 100;
		boolean isBond = false;
		while (!isBond && bond_nonecount > 0 && MessageComm.iscancel == false) {

			try {
				if (bluenames.containsKey(bluename)) {
					btAdapter.cancelDiscovery();
					return bluenames.get(bluename);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			bond_nonecount--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		btAdapter.cancelDiscovery();
		return null;
	}

	/**
	 * A 17-character string with ':' at positions 2, 5, 8 and 11 passes as a MAC. Anything else is
	 * treated as a device name and resolved, and null means it was not found.
	 */
	String checkMac(String mac) {
		boolean ismac = false;
		if (mac.length() == 17 && mac.charAt(2) == ':' && mac.charAt(5) == ':'
				&& mac.charAt(8) == ':' && mac.charAt(11) == ':')
			ismac = true;
		if (!ismac) {
			String mac2 = bluenametoblueMac(mac);
			if (mac2 == null)
				Log.w(TAG, "bluename not found " + mac);
			return mac2;
		}
		return mac;
	}

	@Override
	public boolean connect(String address) {

		// If the last attempt ended under 2 s ago, it sleeps a full 2000 ms rather than the
		// remainder. For example, 500 ms elapsed still waits 2000 ms. A zero stick gives a huge
		// startm, so no wait.
		long startm = System.currentTimeMillis() - stick;
		if (startm < 2000 && startm > 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Drops any earlier socket and reader thread before a new one replaces them.
		disconnect();

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		}

		Log.d(TAG, type + " connected BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); ");
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		// The address string is parsed into keys. "mac" is required, since a missing key throws
		// and is caught as failure, and "type" is optional.
		Map<String, String> c = ModelConnectInfo.connectparse(address);
		mCurrentDevice = null;
		try {
			String mac = c.get("mac").toString();
			mac = checkMac(mac);
			if (mac == null)
				return false;
			// A device must be bonded before its socket is created.
			if (!createBond(mac)) {
				Log.w(TAG, "!createBond( " + mac + " )");
				return false;
			}
			mCurrentDevice = btAdapter.getRemoteDevice(mac);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		{
			
			// Precedence: the fixed-channel rule, then the secure rule, then "type" from the
			// address string, else 0.
			type = 0;
			if (DeviceDependency.shouldUseFixChannel()) {
					type = 2;
			}else 
			if (DeviceDependency.shouldUseSecure()) {
					type = 1;				
			}else
			if (c.containsKey("type"))
				type = Integer.parseInt(c.get("type"));
			Log.v(TAG, "connectsocket;\t" + ModelConnectInfo.getModel());
			boolean connect = connectsocket(type);
			
			if (!connect) {
				
				// fall back to the other socket types
				if (ModelConnectInfo.autoblueconnect) {
					Log.w(TAG, "connect test MessageComm.iscancel="
							+ MessageComm.iscancel);
					// Tries the other kinds in order 0, 1, 2, skipping the one that failed, and
					// keeps the first success. For example, a failed type 1 tries 0 and then 2.
					for (int i = 0; i <= 2 && MessageComm.iscancel == false; i++) {
						if (i == type)
							continue;
						connect = connectsocket(i);
						
						if (connect) {
							type = i;
							break;
						}
					}
				}
				
			}
			
			return connect;
		}
	}

	/**
	 * Owns its own Thread and reads up to 4096 bytes per read, queuing each byte. The loop runs
	 * while the outer isrecv flag holds, and status becomes 1 when it exits.
	 */
	public class ConnectedThread implements Runnable {
		protected BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private Thread thread = null;

		int mRxBytes = 0;
		ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();

		private ConnectedThread(BluetoothSocket socket) {
			thread = new Thread(this, socket.getRemoteDevice().toString());
			mmSocket = socket;
			InputStream tmpIn = null;
			try {
				tmpIn = socket.getInputStream();
				Log.i(TAG,
						"[ConnectedThread] Constructure: Set up bluetooth socket i/o stream");
			} catch (IOException e) {
				Log.e(TAG, "[ConnectedThread] temp sockets not created", e);
			}

			mmInStream = tmpIn;
		}

		public void start() {
			isrecv = true;
			thread.start();
		}

		/**
		 * Only clears the flag and waits up to 100 × 100 ms for status 1. A read blocked on the
		 * socket sees the flag only after it returns or throws, which closing the stream in
		 * disconnect causes.
		 */
		public void stop() {
			isrecv = false;
			// wait up to 10 s for the reader loop to finish
			for (int ntry = 100; status != 1 && ntry > 0; ntry--) {
				Misc.Sleep(100);
				Log.w(TAG, "ConnectedThread stop wait status " + status);
			}
		}

		/**
		 * 0 while the loop runs, 1 once it has ended.
		 */
		int status = 0;

		public void run() {
			Log.d(TAG, "BEGIN ConnectedThread" + this);
			byte[] buffer = new byte[1024*4];
			status = 0;
			// Drops bytes left from any earlier run.
			clear();
			while (isrecv) {
				try {
					Log.i(TAG,"read start");

					int i;
					Log.i(TAG,
							"mmInStream.read queueData.size(): "
									+ queueData.size());
					int bytes = mmInStream.read(buffer, 0, buffer.length);
					Log.i(TAG, "[ConnectedThread] mmInStream.read: " + bytes);
					if (bytes > 0) {
						for (i = 0; i < bytes; i++) {
							queueData.add(buffer[i]);
						}
						Log.i(TAG, "[ConnectedThread] queueData.add bytes: "
								+ bytes);
						Misc.traceHex(TAG, "recv", buffer, bytes);
					}

					Log.i(TAG, "[ConnectedThread] read bytes: " + bytes);

				} catch (IOException e) {
					Log.w(TAG, "[ConnectedThread] connection lost", e);
					Log.w(TAG, "[ConnectedThread] disconnect the socket");
					// Marks the link as down so isConnected reports false after a read failure.
					isACL_DISCONNECTED = true;
					break;
				}
			}

			status = 1;
		}

		int readindex = 0;

		/**
		 * Copies up to len queued bytes into recvdata starting at index and returns the count. It
		 * returns 0 at once when the queue is empty.
		 */
		public int read(byte[] recvdata, int index, int len) {

			int i = 0;
			for (; i < len && !queueData.isEmpty();) {
				recvdata[i + index] = queueData.poll();

				i++;

			}
			return i;
		}

		public int available() {
			return queueData.size();
		}

		public void clear() {
			queueData.clear();
		}
	}

	ConnectedThread thrrecv = null;
	/**
	 * Shared with the reader loop; start sets it and stop clears it.
	 */
	boolean isrecv;

	/**
	 * Makes up to 11 attempts of one socket kind, 1 s apart, stopping at the first success or on
	 * cancel.
	 */
	boolean connectsockettry(int type) {
		boolean bret = connectsocket(type);
		int ntry = 10;
		while (ntry > 0 && bret == false
				&& MessageComm.iscancel == false) {
			Misc.Sleep(1000);
			Log.v(TAG, "try connectsocket type=" + type + " ntry=" + ntry);

			bret = connectsocket(type);
			ntry--;
		}
		return bret;
	}

	/**
	 * Creates the socket for the given kind and connects in a blocking call. On success it
	 * replaces the reader thread and returns true. On failure it closes the socket, stamps stick
	 * and returns false.
	 */
	boolean connectsocket(int type) {
		Log.w(TAG, "connectsocket " + type);

		Log.w(TAG, "connectsocket change type=" + type);
		BluetoothSocket tmp = null;
		try {

			// Any reflection failure leaves tmp null, so no connect is tried and the method
			// returns false.
			if (type == 2) {
				// hidden API: insecure RFCOMM socket on fixed channel 6
				try {
					Method m = mCurrentDevice.getClass().getMethod(
							"createInsecureRfcommSocket", new Class[] { int.class });
					tmp = (BluetoothSocket) m.invoke(mCurrentDevice, 6);
					Log.i(TAG, type + " createInsecureRfcommSocket");
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			} else if (type == 1) {
				tmp = mCurrentDevice
						.createRfcommSocketToServiceRecord(CUSTOM_UUID);
				Log.i(TAG, type + " createRfcommSocketToServiceRecord");

			} else {
				tmp = mCurrentDevice
						.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
				Log.i(TAG, type + " createInsecureRfcommSocketToServiceRecord");
			}

			Log.i(TAG,
					"[SocketThread] Constructure: Get a BluetoothSocket for a connection, create Rfcomm");

			mSocket = tmp;
		} catch (Exception e) {
			Log.e(TAG, "create() failed", e);
			mSocket = null;
		}

		try {
			if (mSocket != null) {
				DeviceDependency.Print();
				mSocket.connect();

				Log.d(TAG, type + " connected " + mCurrentDevice.getAddress()
						+ " " + mCurrentDevice.getName());
				isACL_DISCONNECTED = false;
				stick = System.currentTimeMillis();
				// Stops a reader bound to an older socket before starting one on this socket. The
				// sleeps that follow add 1.5 s to every successful connect.
				if (thrrecv != null) {
					thrrecv.stop();
					thrrecv = null;
				}
				Misc.Sleep(500);
				thrrecv = new ConnectedThread(mSocket);
				thrrecv.start();
				Misc.Sleep(1000);
				Log.w(TAG, "connectsocket " + type + " true");
				return true;
			}
		} catch (IOException e) {
			// Closes the half-open socket so isConnected and disconnect treat the link as gone.
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (e.getMessage().startsWith("Service discovery")
					|| e.getMessage().startsWith("Host is down"))
				Log.e(TAG, e.toString());

			Log.e(TAG, "Bluetooth connected " + mCurrentDevice.getName()
					+ " Failed." + e.getMessage());

		}

		stick = System.currentTimeMillis();
		Log.w(TAG, "connectsocket " + type + " false");
		return false;
	}

	@Override
	public void disconnect() {
		// Does nothing when no socket exists. It closes the streams, then the socket, then stops
		// the reader. If any close throws, the later steps are skipped.
		if (mSocket != null) {
			try {
				InputStream inputStream = mSocket.getInputStream();
				OutputStream outputStream = mSocket.getOutputStream();

				if (inputStream != null) {
					inputStream.close();
					Log.w(TAG, "[disconnectSocket] Close the input stream");
				}
				if (outputStream != null) {
					outputStream.close();
					Log.w(TAG, "[disconnectSocket] Close the output stream");
				}
				if (mSocket != null) {
					mSocket.close();
					Log.w(TAG, "[disconnectSocket] Close bluetooth socket "
							+ mSocket.toString() + " ; device name is "
							+ mSocket.getRemoteDevice().getName());
				}
				mSocket = null;
				if (thrrecv != null) {
					thrrecv.stop();
					thrrecv = null;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			stick = System.currentTimeMillis();
		}

	}

	@Override
	public int send(byte[] senddata, int index, int len) {

		Log.w(TAG, "send data len=" + len);
		try {
			mSocket.getOutputStream().write(senddata, index, len);
			return len;
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, e.getMessage());
			return 0;
		}
	}

	@Override
	public int available() {
		// Reports bytes queued by the reader thread and needs a prior successful connect to have
		// created it.
		return thrrecv.available();
	}

	@Override
	public int recv(byte[] recvdata, int index, int len) {

		return thrrecv.read(recvdata, index, len);

	}

	boolean bfinddevice = false;

	/**
	 * Uses ACTION_FOUND to record each device's name and address, to raise device_Plugin when the
	 * found address matches the current device, and to pass devices named with the "MP-" prefix to
	 * searchDev. ACL_DISCONNECTED for the current device sets the disconnect flag and raises
	 * device_Plugout. All exceptions are swallowed.
	 */
	class BluetoothReceiver extends BroadcastReceiver {
		public void onReceive(Context content, Intent intent) {
			try {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					Log.v(TAG, "### BT BluetoothDevice.ACTION_FOUND ##");
					BluetoothDevice btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (btDevice != null) {
						Log.v(TAG, "Name : " + btDevice.getName() + " Address: "
								 + btDevice.getAddress());
						bluenames.put(btDevice.getName(), btDevice.getAddress());
						String addrs = "";
						if (mCurrentDevice != null)
							addrs = mCurrentDevice.getAddress();

						if (btDevice.getAddress().equals(addrs)) {
							bfinddevice = true;
							Controler.listener.device_Plugin(btDevice
									.getAddress());
						}
						
						if(Controler.searchDev != null && btDevice.getName() != null && btDevice.getName().startsWith("MP-")){
							Controler.searchDev.onSearchDev(btDevice);
						}
					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent
						.getAction())) {

					BluetoothDevice btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					String addrs = "";
					if (mCurrentDevice != null)
						addrs = mCurrentDevice.getAddress();

					if (btDevice.getAddress().equals(addrs)) {
						isACL_DISCONNECTED = true;
						Controler.listener.device_Plugout(btDevice.getAddress());
					}

				}
			} catch (Exception e) {

			}

			return;
		}
	};

	/**
	 * Starts true, so isConnected is false until a socket connects.
	 */
	boolean isACL_DISCONNECTED = true;

	boolean useContext = false;
	BluetoothReceiver br;
	Context mActivity;

	void unregisterReceiver() {
		if (br != null) {
			try {
				mActivity.unregisterReceiver(br);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		br = null;
	}

	void registerReceiver() {
		try {

			br = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			mActivity.registerReceiver(br, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the Context and re-registers the receiver so only one instance stays registered. With
	 * an Activity this runs through runOnUiThread, so registration may finish after init returns.
	 */
	public void init(Context ct) {
		mActivity = ct;
		try {

			if(mActivity instanceof Activity){
				((Activity) mActivity).runOnUiThread(new Runnable() {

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

		} catch (Exception e1) {

		}
	}

	@Override
	public void destory() {
		// Unregisters on the UI thread when the Context is an Activity; otherwise it unregisters
		// directly.
		if (mActivity != null) {

			if(mActivity instanceof Activity){
				((Activity) mActivity).runOnUiThread(new Runnable() {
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

	/**
	 * True only when a socket exists and no ACL disconnect or read failure has been flagged since
	 * the last connect.
	 */
	public boolean isConnected() {
		boolean bret = false;
		if (mSocket == null)
			bret = false;
		else if (this.isACL_DISCONNECTED) {
			bret = false;
		} else
			bret = true;

		return bret;
	}

	@Override
	public void clear() {
		thrrecv.clear();
	}

	/**
	 * Calls BluetoothDevice.createBond through reflection and logs any failure.
	 */
	class createBondMethod implements Runnable {
		public BluetoothDevice btDev;

		public createBondMethod(BluetoothDevice btDe) {
			btDev = btDe;
		}

		@SuppressLint("NewApi")
		public void run() {
			Method createBondMethod1 = null;
			try {
				createBondMethod1 = BluetoothDevice.class
						.getMethod("createBond");
				createBondMethod1.invoke(btDev);
				Log.w(TAG, "createBond  \tcreateBondMethod.invoke(btDev); ");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls the bond state once per second for up to 30 passes. A device that is not bonded gets a
	 * bond request posted to the main looper on each pass. Once bonded it returns true, waiting 3
	 * s more if bonding happened during this call. For example, NONE, then BONDING, then BONDED
	 * returns true after about 2 s plus 3 s.
	 */
	boolean createBond(String address) {

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null)
			return false;
		btAdapter.cancelDiscovery();

		int bond_nonecount = 30;
		boolean isBond = false;
		boolean isfirstbond = true;

		while (!isBond && bond_nonecount > 0 && MessageComm.iscancel == false) {

			try {
				BluetoothDevice btDev = btAdapter.getRemoteDevice(address);
				if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
					Log.v(TAG, "BluetoothDevice.BOND_NONE " + address);
					// Needs the Context from init; without it the exception is caught and the pass
					// just counts down.
					Handler handler = new Handler(mActivity.getMainLooper());
					handler.post(new createBondMethod(btDev));
					isfirstbond = false;

				} else if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
					Log.v(TAG, "BluetoothDevice.BOND_BONDED " + address);
					isBond = true;

					// give a freshly bonded device time to settle
					if (isfirstbond == false) {
						Log.v(TAG, "BluetoothDevice.BOND_BONDED Sleep");
						Misc.Sleep(3000);

					}
					return isBond;
				} else if (btDev.getBondState() == BluetoothDevice.BOND_BONDING) {
					Log.v(TAG, "BluetoothDevice.BOND_BONDING " + address);
					isfirstbond = false;
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			bond_nonecount--;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return isBond;
	}

}
