/*
 * Drives CMFSwiperController the way the JF app does, with the app's listener replaced by a Proxy
 * that records every callback. createController builds the controller on the context and connects
 * it by MAC. swipe sets the card and the amount, starts a swipe, and returns the arguments of
 * onDecodeCompleted. Tests check callback arguments by position and the reader's command list,
 * covering the audio jack, the KSN, swiped and inserted cards, cancel, timeout and error, the
 * online result and plug events. initSdk is left empty so that only the controller initialises the
 * SDK.
 */
package com.mf.mpos.jf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.mf.mpos.ReaderTestBase;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.standin.HostAudioTrack;
import com.mf.mpos.standin.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The JF adapter as the JF app drives it, over the stand-in reader.
 */
public class CMFSwiperControllerTest extends ReaderTestBase {
	/**
	 * Names of every callback, in call order; args keeps only the latest arguments for each name,
	 * so a later call of the same callback overwrites an earlier one.
	 */
	final List<String> calls = new ArrayList<String>();
	final Map<String, Object[]> args = new HashMap<String, Object[]>();
	CMFSwiperController swiper;

	/** The JF app uses the adapter alone, which initialises the SDK. */
	@Override
	protected void initSdk() {
	}

	@Before
	public void createController() throws Exception {
		CMFSwiperStateChangedListener app = (CMFSwiperStateChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {CMFSwiperStateChangedListener.class}, (p, m, a) -> {
					calls.add(m.getName());
					args.put(m.getName(), a);
					return null;
				});
		swiper = new CMFSwiperController(context, app);
		// The connect must succeed before each test runs.
		assertTrue(call(() -> swiper.connectBluetoothDevice(10, MAC)));
	}

	Object[] swipe(StandInReader.Card card) throws Exception {
		reader.card = card;
		swiper.setAmount("1234", "消费", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		// The 4-byte array comes back as hex 01020304 in argument 6 of onDecodeCompleted; args is
		// read right after run returns.
		run(() -> swiper.startCSwiper(0, new byte[] {1, 2, 3, 4}, new byte[] {9}, 30));
		return args.get("onDecodeCompleted");
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		assertTrue(swiper.isDevicePresent());
		run(swiper::disconnectBT);
		assertFalse(swiper.isDevicePresent());
	}

	@Test
	@Config(shadows = HostAudioTrack.class)
	public void audioJack() throws Exception {
		// The Bluetooth link is dropped first, so the KSN below can only come over the jack.
		run(swiper::disconnectBT);
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		HostAudioTrack.plugIn(reader);
		assertTrue(call(swiper::connectCSwiper));
		assertEquals(reader.ksn, call(swiper::getCSwiperKsn));
	}

	@Test
	public void getCSwiperKsn() throws Exception {
		assertEquals(reader.ksn, call(swiper::getCSwiperKsn));
		// The KSN is both returned and passed as the first argument of onGetKsnCompleted.
		assertEquals(reader.ksn, args.get("onGetKsnCompleted")[0]);
	}

	@Test
	public void swipedCard() throws Exception {
		Object[] d = swipe(StandInReader.Card.swiped(TRACK2, TRACK3));
		assertEquals(reader.ksn, d[1]);
		assertEquals(96, ((String) d[2]).length());
		// Both of these arguments are 24 on a swipe; on an inserted card argument 5 is 0.
		assertEquals(24, d[4]);
		assertEquals(24, d[5]);
		assertEquals("01020304", d[6]);
		// The PAN and expiry come from TRACK2, as in ControlerTest.
		assertEquals("6222021234567890123", d[7]);
		assertEquals("2512", d[8]);
		assertEquals(16, ((String) d[11]).length());
		assertEquals(false, d[13]);
	}

	@Test
	public void insertedCard() throws Exception {
		Object[] d = swipe(StandInReader.Card.inserted(IC_CARD));
		// onDetectIcc fires for an inserted card, and argument 13 becomes true.
		assertTrue(calls.contains("onDetectIcc"));
		assertEquals(true, d[13]);
		// The PAN now comes from tag 5A, without the three extra digits that TRACK2 carries.
		assertEquals("6222021234567890", d[7]);
		assertEquals(0, d[5]);
		assertEquals("01", d[15]);
		// The IC data starts with the card's 9F26 TLV and holds 9F02 with the amount 1234 from
		// setAmount, as 000000001234.
		assertTrue(((String) d[12]).startsWith("9F26081122334455667788"));
		assertTrue(((String) d[12]).contains("9F0206000000001234"));
		assertFalse(reader.commands.contains(0x3004)); // open for the online result
	}

	@Test
	public void cancelTimeoutAndErrorAtThePrompt() throws Exception {
		reader.cancelAtPrompt = true;
		// swipe(null) leaves no card, so the prompt can only end by the reader's cancel.
		swipe(null);
		assertTrue(calls.contains("onTradeCancel"));
		reader.cancelAtPrompt = false;
		// A timeout of 1 with no card present must reach onTimeout.
		run(() -> swiper.startCSwiper(0, new byte[4], new byte[0], 1));
		assertTrue(calls.contains("onTimeout"));
		// With checkErrors set, the swipe ends in onError with code 4 and its message.
		reader.checkErrors = 1;
		swipe(null);
		assertEquals(4, args.get("onError")[0]);
		assertEquals("读卡错误", args.get("onError")[1]);
	}

	@Test
	public void onlineProcessResult() throws Exception {
		// Each online result needs a fresh inserted-card swipe before it.
		swipe(StandInReader.Card.inserted(IC_CARD));
		// This response ends approved, giving onICResponse 0 with 0x3004 as the last command. The
		// second response differs only in its last byte and gives onICResponse 1 and onError code
		// 5.
		run(() -> swiper.sendOnlineProcessResult("8A023030"));
		assertEquals(0, args.get("onICResponse")[0]);
		assertEquals(0x3004, (int) reader.commands.get(reader.commands.size() - 1));
		swipe(StandInReader.Card.inserted(IC_CARD));
		run(() -> swiper.sendOnlineProcessResult("8A023035"));
		assertEquals(1, args.get("onICResponse")[0]);
		assertEquals(5, args.get("onError")[0]);
	}

	@Test
	public void plugEvents() throws Exception {
		// The controller is already connected from createController; the found broadcast for the
		// reader gives onDevicePlugged, and link loss gives onDeviceUnplugged.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		waitFor(() -> calls.contains("onDevicePlugged"));
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		waitFor(() -> calls.contains("onDeviceUnplugged"));
	}
}
