/*
 * Stand-in of the host's BLE stack (Robolectric's ShadowBluetoothGatt, extended): the stand-in
 * reader's UART service (FFF0, notifying on the reader's bleTx, written on its bleRx). As on
 * Android, each GATT call returns at once and its callback comes later on another thread; the rx
 * writes go to the reader and the reader's frames come back as tx notifications of 20 bytes.
 */
package com.mf.mpos.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothGatt.class)
public class HostBluetoothGatt extends ShadowBluetoothGatt {
	static final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor();

	@RealObject
	BluetoothGatt gatt;
	final BluetoothGattService uart = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid(HostBluetoothDevice.reader.bleTx),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PERMISSION_READ);
	final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(uuid(HostBluetoothDevice.reader.bleRx),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	boolean discovered;

	public HostBluetoothGatt() {
		tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(tx);
		uart.addCharacteristic(rx);
	}

	static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
	}

	/** Runs a callback later, on the callbacks' thread, in the order asked. */
	static void later(Runnable r) {
		callbacks.schedule(r, 30, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected boolean discoverServices() {
		discovered = true;
		later(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	@Implementation
	protected BluetoothGattService getService(UUID uuid) {
		return discovered && uart.getUuid().equals(uuid) ? uart : null;
	}

	@Implementation
	protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		return c == tx;
	}

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
		later(() -> getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	/** Enabling the notifications of tx connects the reader's output to them. */
	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor d) {
		if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			HostBluetoothDevice.reader.line = frame -> {
				for (int i = 0; i < frame.length; i += 20) {
					byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length));
					later(() -> {
						tx.setValue(chunk);
						getGattCallback().onCharacteristicChanged(gatt, tx);
					});
				}
			};
		}
		later(() -> getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		byte[] v = c.getValue().clone();
		HostBluetoothDevice.reader.feed(v, 0, v.length);
		later(() -> getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	@Implementation
	protected void disconnect() {
		later(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED));
	}

	@Implementation
	protected void close() {
		discovered = false;
	}
}
