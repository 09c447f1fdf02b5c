/*
 * Runs the SDK over BLE against the StandInReader, with the HostBluetoothGatt shadow in place and
 * the Controler initialised in BLE mode. Tests connect by MAC through the base class's connect
 * helper, then read device info and a swiped card. One test changes which characteristics the
 * reader uses, one checks that an empty address fails, and one checks that a disabled adapter
 * makes a reconnect fail.
 */
package com.mf.mpos;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.standin.HostBluetoothGatt;
import com.mf.mpos.standin.StandInReader;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in reader over BLE, through CommBlE and BluetoothDeviceHelper.
 */
@Config(shadows = HostBluetoothGatt.class)
public class BleTest extends ReaderTestBase {
	@Override
	protected void initSdk() {
		Controler.Init(context, CommEnum.CONNECTMODE.BLE);
	}

	@Test
	public void connectReadThenDisconnect() throws Exception {
		connect();
		// MessageComm must report the mode that Init chose.
		assertEquals(CommEnum.CONNECTMODE.BLE, MessageComm.getmode());
		ReadPosInfoResult info = call(Controler::ReadPosInfo2);
		assertEquals("SN20261218", info.sn);
		assertEquals("MP63", info.model);
		// Setting reader.card before ReadCard makes the card present when the reader prompts for
		// it.
		reader.card = StandInReader.Card.swiped(TRACK2, TRACK3);
		ReadCardParam param = new ReadCardParam();
		param.setAmount(100);
		ReadCardResult card = call(() -> Controler.ReadCard(param));
		assertTrue(card.isSucc());
		assertEquals(TRACK2, card.getTrack2_byLen());
		run(Controler::disconnectPos);
		assertFalse(Controler.posConnected());
		// the link that went down is not taken for up again
		BluetoothAdapter.getDefaultAdapter().disable();
		assertFalse(call(() -> Controler.connectPos(MAC)));
	}

	/** A reader whose UART service notifies on FFF4 and is written on FFF1. */
	@Test
	public void uartOnFff4AndFff1() throws Exception {
		// Both are set before connect, so the service found on connecting already has these
		// characteristics.
		reader.bleTx = "FFF4";
		reader.bleRx = "FFF1";
		connect();
		assertEquals("SN20261218", call(Controler::ReadPosInfo2).sn);
	}

	@Test
	public void emptyAddressFailsAtOnce() throws Exception {
		// No connect helper is used here: the empty address must give false, unlike the audio
		// jack, where it connects.
		assertFalse(call(() -> Controler.connectPos("")));
	}
}
