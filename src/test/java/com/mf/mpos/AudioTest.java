/*
 * Runs the SDK over the audio jack against the StandInReader: initSdk marks a wired headset
 * present, hands the reader to the HostAudioTrack shadow and initialises the Controler in AUDIO
 * mode. Each test then drives SDK calls through the base class's call and run helpers. One test
 * connects, reads device info and a swiped card, and makes a large EMV data request. One checks
 * that headset plug broadcasts reach the listener. One connects with options that save the
 * recording, then checks the saved WAV file.
 */
package com.mf.mpos;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.standin.HostAudioTrack;
import com.mf.mpos.standin.StandInReader;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in reader on the audio jack, through CommAudio, MfAudioTrack and MfAudioRecord.
 */
@Config(shadows = HostAudioTrack.class)
public class AudioTest extends ReaderTestBase {
	/**
	 * setUpReader in the base class calls this after it has filled in the reader's serial and
	 * versions. The headset flag and plugIn come before Init, so both are in place by the time the
	 * SDK is initialised for AUDIO.
	 */
	@Override
	protected void initSdk() {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		HostAudioTrack.plugIn(reader);
		Controler.Init(context, CommEnum.CONNECTMODE.AUDIO);
	}

	@Test
	public void connectReadThenDisconnect() throws Exception {
		// An empty address is accepted on the jack; on BLE the same call fails at once (see
		// BleTest).
		assertTrue(call(() -> Controler.connectPos("")));
		assertEquals("SN20261218", call(Controler::ReadPosInfo2).sn);
		// Both tracks are given because the read result is checked for TRACK3 by length below.
		reader.card = StandInReader.Card.swiped(TRACK2, TRACK3);
		ReadCardResult card = call(() -> Controler.ReadCard(new ReadCardParam()));
		assertTrue(card.isSucc());
		assertEquals(TRACK3, card.getTrack3_byLen());
		// 1600 bytes of tags, more than the first sample buffer holds
		List<byte[]> tags = Collections.nCopies(800, EmvTagDef.EMV_TAG_9F26_IC_AC);
		// Only the exchange result is checked here, not the returned tag data.
		assertEquals(CommEnum.COMMRET.NOERROR, call(() -> Controler.GetEmvData(tags)).commResult);
		run(Controler::disconnectPos);
		assertFalse(Controler.posConnected());
	}

	@Test
	public void plugEventsReachTheListener() throws Exception {
		// Filled on the main looper as waitFor delivers the broadcasts, so the order of entries
		// shows which event came first.
		List<String> events = new ArrayList<String>();
		Controler.listener = new Controler.IControlerListener() {
			public void device_Plugin(String address) {
				events.add("in");
			}

			public void device_Plugout(String address) {
				events.add("out");
			}
		};
		assertTrue(call(() -> Controler.connectPos("")));
		// State 0 is the unplug and state 1 the replug; posConnected is still false afterwards, so
		// the replug alone does not bring the link back.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(() -> events.size() == 2);
		assertEquals("[out, in]", events.toString());
		assertFalse(Controler.posConnected());
	}

	@Test
	public void savedRecording() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "audio");
		// The option string turns on saving of the recording; the file name is expected to be 14
		// digits followed by -1-1.
		assertTrue(call(() -> Controler.connectPos("audiosave=1;setBpsBase=1")));
		assertEquals("SN20261218", call(Controler::ReadPosInfo2).sn);
		run(Controler::disconnectPos);
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d{14}-1-1"));
		// The WAV header fields are little-endian, hence the byte order set on the buffer.
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saved[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4));
		assertEquals("WAVE", new String(wav.array(), 8, 4));
		// Offset 24 of the header holds the sample rate.
		assertEquals(44100, wav.getInt(24));
		// Offset 40 holds the data size, which must equal everything after the 44-byte header; for
		// example, a 10044-byte file has 10000 there.
		assertEquals(wav.capacity() - 44, wav.getInt(40));
		boolean signal = false;
		// Steps through the 16-bit samples after the header; the check passes if any one sample
		// equals 16000.
		for (int i = 44; i < wav.capacity(); i += 2)
			signal |= wav.getShort(i) == 16000;
		assertTrue(signal);
	}
}
