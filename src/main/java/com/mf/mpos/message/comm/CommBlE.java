/*
 * Implements IComm over BLE through a BluetoothDeviceHelper. init must run first, since it creates
 * the helper. connect opens GATT, retries service discovery, and picks a serial-style service from
 * a table of known service/tx/rx UUID triples. It then enables notifications or indications on tx,
 * so incoming bytes collect in the helper's queue. send writes to rx in small chunks, one write
 * callback at a time, and recv, available and clear read that queue.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.util.List;
import java.util.UUID;

public class CommBlE implements IComm {
	String TAG ="CommBlE";
	 /**
	  * Parallel to array_tx_uuid and array_rx_uuid: entry i of each array forms one service/tx/rx
	  * triple.
	  */
	 UUID [] array_uart_uuid = new UUID[]{
			 String2UUID("FFF0"), String2UUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),String2UUID("18F0")
			 ,String2UUID("FF00")
			 ,String2UUID("0000FFF0-0000-1000-8000-00805F9B34FB")
			 };
	 String [] array_tx_uuid = new String[]{"FFF1", "49535343-1E4D-4BD9-BA61-23C647249616","2AF0" ,"FF01","0000FFF4-0000-1000-8000-00805F9B34FB"};
	 String [] array_rx_uuid = new String[]{"FFF2", "49535343-8841-43F4-A8D4-ECBE34729BB3","2AF1" ,"FF02","0000FFF1-0000-1000-8000-00805F9B34FB"};
	 Context cxt;
	 
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice bluetoothDevice;
	  
	@Override
	public void init(Context ct) {
		cxt = ct;
		 BluetoothManager blueManager = (BluetoothManager) cxt.getSystemService(Context.BLUETOOTH_SERVICE);
		 // Asks the adapter to turn on; the call returns before the adapter is actually on.
		 blueManager.getAdapter().enable();
		 dh = new BluetoothDeviceHelper(cxt);
	 
	}
	@Override
	public void destory() {
	 }
    /**
     * A 4-character id is placed into the Bluetooth base UUID, so "FFF1" becomes
     * "0000FFF1-0000-1000-8000-00805F9B34FB". Any other length is parsed as a full UUID.
     */
    private  static UUID String2UUID(String s){
    	if(s.length() ==4){
    		s = String.format("0000%s-0000-1000-8000-00805F9B34FB", s);
    	}
    	return UUID.fromString(s); 
	    }
	
	public boolean isConnected() {

		return  connected;
	}
	boolean connected = false;
	BluetoothGattCharacteristic tx;
	BluetoothGattCharacteristic rx;
	BluetoothGatt sgatt;
	boolean onCharacteristicWriteed;
	private BluetoothDeviceHelper dh;
	@Override
	public boolean connect(String address) {
		 	if(address ==null){
				return false;
			}
			if(address.length()==0){
				return false;
			}
	 
			connected = false;
 		 
		 	dh.setDevice(address);
			if (dh.connect()) {
				int ntry = 3;
				while (ntry > 0) {
					Log.w(TAG, "connect: discoverServices ntry = " + ntry); 
					if (dh.discoverServices()) {
						break;
					} 
					ntry--;
				}
			}
			
            // Proceeds on the helper's connected flag alone, so failed discovery still leads to
            // service lookups.
            if(dh.isConnected())  {
			int indexsvc = 0;
			BluetoothGattService uartsvc = null;
			// The first service found that holds the entry's tx and rx wins, so two entries may
			// share a service; its index selects the matching tx and rx entries.
			for (indexsvc = 0; indexsvc < array_uart_uuid.length; indexsvc++) {
				uartsvc = dh.getBluetoothGatt().getService(
						array_uart_uuid[indexsvc]);
				if (uartsvc != null && uartsvc.getCharacteristic(String2UUID(array_tx_uuid[indexsvc])) != null
						&& uartsvc.getCharacteristic(String2UUID(array_rx_uuid[indexsvc])) != null)
					break;
			}
			// The loop finished without a break, so no triple matched.
			if (indexsvc == array_uart_uuid.length)
				uartsvc = null;

			if (uartsvc != null) {
				tx = uartsvc.getCharacteristic(String2UUID(array_tx_uuid[indexsvc]));
				rx = uartsvc.getCharacteristic(String2UUID(array_rx_uuid[indexsvc]));
				if (tx != null && rx != null) {
					connected = true;
					Log.w(TAG, "connected" );
					Log.w(TAG, "tx.getProperties()=" + tx.getProperties()   );
					// Incoming data arrives as notifications or indications on tx. Enabling them
					// takes both the local setting and a write to the descriptor on the device.
					if ((tx.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
							| BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
						boolean bret = dh.setCharacteristicNotification(tx, true);
						Log.w(TAG, "setCharacteristicNotification:  " + bret);
						// The read's result is not checked; it only runs one GATT request before
						// the descriptor writes.
						dh.readCharacteristic(tx);
						List<BluetoothGattDescriptor> descriptors = tx
								.getDescriptors();
						for (BluetoothGattDescriptor descriptor : descriptors) {
							// Notification is preferred when tx supports both.
							if ((tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
								descriptor
										.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							} else if ((tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
								descriptor
										.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							}
							bret = dh.writeDescriptor(descriptor);
							Log.w(TAG, "writeDescriptor :  "+descriptor.getUuid() +" "+  bret);
						}

					}else{
						Log.w(TAG, "getCharacteristic : tx == null  || rx != null ) " );
					}
				}
			} else
				Log.w(TAG, "uartsvc == null "); 
			}
			return connected;
	}
	 
	@Override
	public void disconnect() {
		// The helper is told to disconnect and close only if connect had succeeded; the flag is
		// cleared either way.
		if (connected) {
			dh.disconnect();
			dh.close();
		}
		connected = false;
	}
	 

	
		
		public int send(byte[] senddata, int index, int len) {
			// Writes at most 17 bytes per chunk, so len 40 goes out as 17, 17 and 6. If a write
			// fails, sending stops and the count so far is returned; a failure on the second chunk
			// returns 17.
			int countsize = 17;
			int sendindex;
			for( sendindex = 0;sendindex<len;){
				int s = len - sendindex > countsize ? countsize : len - sendindex;
				rx.setValue(Misc.getByteArray(senddata, index+sendindex , s));
				if(!dh.writeCharacteristic(rx)){break;} 
				sendindex += s;
			
			} 
			return  sendindex;
		}
	
		 public int available() {
				return  dh.queueData.size();
		}
		 public void clear(){
				dh.queueData.clear();
		 }
		/**
		 * Stops at the first empty check and returns the count, which can be less than len or 0.
		 */
		public int recv(byte[] recvdata, int index, int len) {		
					int i = 0;
					for (; i < len; i++) {
						if(dh.queueData.isEmpty())
							break;
						synchronized(dh.queueData){
							recvdata[i + index] =  dh.queueData.poll();
						}
					} 
					return i; 
		}
	 
	 
}
