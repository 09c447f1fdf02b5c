/*
 * Tests classic Bluetooth connections through the Controler, using the paired device that
 * ReaderTestBase sets up. Link events are sent as system broadcasts through broadcast. Their
 * receivers run only when waitFor idles the main looper, so each broadcast is followed by a
 * waitFor. Tests cover connecting by MAC, by MAC with a type option, and by name with discovery
 * and pairing. They also cover the search callback's filtering, the plug-out callback on link
 * loss, and an exchange with no connection.
 */
package com.mf.mpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connecting to the stand-in reader over classic Bluetooth, and the events of the link.
 */
public class ConnectionTest extends ReaderTestBase {

	/**
	 * Puts the device in EXTRA_DEVICE, the extra Android uses for these Bluetooth actions.
	 */
	void broadcast(String action, BluetoothDevice d) {
		context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
	}

	@Test
	public void connectByMacThenDisconnect() throws Exception {
		assertFalse(Controler.posConnected());
		connect();
		assertTrue(Controler.posConnected());
		run(Controler::disconnectPos);
		assertFalse(Controler.posConnected());
	}

	@Test
	public void connectOnTheFixedChannel() throws Exception {
		assertTrue(call(() -> Controler.connectPos(MAC + ";type=2")));
		assertEquals("SN20261218", call(Controler::ReadPosInfo2).sn);
	}

	@Test
	public void connectByNameFindsTheReaderAndPairs() throws Exception {
		// The device starts unpaired, so the bond state checked at the end shows that connecting
		// by name paired it.
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		// Started without waiting, because connectPos by name only finishes after the device is
		// found, and the main thread must go on to send ACTION_FOUND.
		Future<Boolean> connected = start(() -> Controler.connectPos(NAME));
		// Waiting for discovery first keeps the found broadcast from arriving before the search
		// has begun.
		waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device);
		waitFor(connected::isDone);
		assertTrue(connected.get());
		assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
		assertEquals(CommEnum.COMMRET.NOERROR, call(Controler::ReadPosInfo2).commResult);
	}

	@Test
	public void searchReportsReadersOnly() throws Exception {
		List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
		Controler.searchDev = found::add;
		// A second device with another name and MAC, which must not be reported.
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(headset).setName("HEADSET");
		broadcast(BluetoothDevice.ACTION_FOUND, headset);
		broadcast(BluetoothDevice.ACTION_FOUND, device);
		// Both broadcasts are handled in order, so once the reader is reported the headset has
		// already been processed; a size of one then shows the headset was dropped.
		waitFor(() -> !found.isEmpty());
		assertEquals(1, found.size());
		assertEquals(MAC, found.get(0).getAddress());
	}

	@Test
	public void linkLossReachesPlugout() throws Exception {
		List<String> out = new ArrayList<String>();
		Controler.listener = new Controler.IControlerListener() {
			public void device_Plugin(String address) {
			}

			public void device_Plugout(String address) {
				out.add(address);
			}
		};
		connect();
		// No disconnectPos is called, so the facade learns of the loss only from this broadcast.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
		waitFor(() -> !out.isEmpty());
		assertEquals(MAC, out.get(0));
		assertFalse(Controler.posConnected());
	}

	@Test
	public void exchangeWithNoReaderConnected() throws Exception {
		// No connect is made in this test, so the exchange ends with CONNDISCONNECT instead of a
		// reply.
		assertEquals(CommEnum.COMMRET.CONNDISCONNECT, call(Controler::ReadPosInfo2).commResult);
	}
}
