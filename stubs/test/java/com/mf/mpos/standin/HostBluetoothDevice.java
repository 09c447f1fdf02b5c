/*
 * Stand-in of the host's Bluetooth (Robolectric's ShadowBluetoothDevice, extended): the secure,
 * the insecure and the fixed-channel RFCOMM socket lead to the stand-in reader, pairing
 * succeeds, and a socket that the SDK closed makes way for a new one on the next connect. A GATT
 * connection (HostBluetoothGatt) reports itself connected later, as on Android, while Bluetooth
 * is on.
 */
package com.mf.mpos.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class HostBluetoothDevice extends ShadowBluetoothDevice {
	/** The reader at the other end of every RFCOMM socket. */
	public static StandInReader reader;
	static BluetoothSocket socket;
	static boolean open;

	@RealObject
	BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		synchronized (HostBluetoothDevice.class) {
			if (!open) {
				socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
						ClassParameter.from(BluetoothDevice.class, device));
				open = true;
				Thread pump = new Thread(() -> pump(socket), "stand-in reader rfcomm");
				pump.setDaemon(true);
				pump.start();
			}
			return socket;
		}
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return createRfcommSocketToServiceRecord(uuid);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int port) {
		return createRfcommSocketToServiceRecord(null);
	}

	@Implementation
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
		if (BluetoothAdapter.getDefaultAdapter().isEnabled())
			HostBluetoothGatt.later(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
					BluetoothProfile.STATE_CONNECTED));
		return gatt;
	}

	/** The user accepts the pairing. */
	@Implementation
	protected boolean createBond() {
		setBondState(BluetoothDevice.BOND_BONDED);
		return true;
	}

	/**
	 * Hands what the SDK writes to the reader and the reader's frames to the SDK, until the SDK
	 * closes its end; then the reader closes its own, so the SDK's reading thread ends.
	 */
	static void pump(BluetoothSocket s) {
		ShadowBluetoothSocket shadow = shadowOf(s);
		OutputStream toSdk = shadow.getInputStreamFeeder();
		InputStream fromSdk = shadow.getOutputStreamSink();
		reader.line = frame -> {
			try {
				toSdk.write(frame);
				toSdk.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		};
		byte[] buf = new byte[4096];
		while (true) {
			try {
				int n = fromSdk.read(buf);
				if (n < 0)
					break;
				reader.feed(buf, 0, n);
			} catch (IOException e) {
				// the thread that wrote last has ended; the next write comes from another
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
		synchronized (HostBluetoothDevice.class) {
			open = false;
		}
		try {
			toSdk.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
