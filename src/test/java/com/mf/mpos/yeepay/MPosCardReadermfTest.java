/*
 * Calls MPosCardReadermf the way the app does, against the StandInReader that ReaderTestBase
 * connects. Each test sets the reader's card, check errors or cancel flag, and then starts a read
 * for amount 1234. The listener records each callback in calls and keeps the card it is handed, so
 * the tests check both the order of the callbacks and the card's fields. The tests also cover the
 * issuer's answer after an inserted card and a cancel made from another thread.
 */
package com.mf.mpos.yeepay;

import com.mf.mpos.ReaderTestBase;
import com.mf.mpos.standin.StandInReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Yeepay adapter as the Yeepay app calls it, over the stand-in reader.
 */
public class MPosCardReadermfTest extends ReaderTestBase {
	final MPosCardReadermf mpos = new MPosCardReadermf();
	final List<String> calls = new ArrayList<String>();
	/**
	 * Volatile so the test thread sees the card that the callback stored.
	 */
	volatile MposCardInfo card;
	final MposCardListener app = new MposCardListener() {
		public void notifyReadCard() {
			calls.add("notify");
		}

		public void readCardSuccess(MposCardInfo info) {
			card = info;
			calls.add("success");
		}

		public void failReadCard() {
			calls.add("fail");
		}

		public void cancelReadCard() {
			calls.add("cancel");
		}
	};

	@Before
	public void connectReader() throws Exception {
		connect();
	}

	/**
	 * The card is set on the reader before the read; with null, the prompt waits unless it is
	 * cancelled.
	 */
	void readCard(StandInReader.Card c) throws Exception {
		reader.card = c;
		run(() -> mpos.readCard(1234, 30, app));
	}

	@Test
	public void swipedCard() throws Exception {
		mpos.setReadCardMsg("余额查询");
		mpos.setInputPinMsg("请输入密码");
		readCard(StandInReader.Card.swiped(TRACK2, TRACK3));
		assertEquals("[notify, success]", calls.toString());
		// The prompt texts reach the reader inside the 0x2001 request, which records them.
		assertEquals("余额查询", reader.message);
		assertEquals("请输入密码", reader.pinMessage);
		assertEquals("6222021234567890123", card.getAccount());
		// The 'D' separators of the tracks come back as '='.
		assertEquals(TRACK2.replace('D', '='), new String(card.getTrack2Data()));
		assertEquals(TRACK3.replace('D', '='), new String(card.getTrack3Data()));
	}

	@Test
	public void insertedCardAfterACheckError() throws Exception {
		// The first prompt fails its check, so the adapter has to prompt again; this is why two
		// 0x2001 commands are counted below.
		reader.checkErrors = 1;
		StandInReader.Card c = StandInReader.Card.inserted(IC_CARD);
		// Overrides the card's PAN and track 2; the F that pads the odd-length PAN is dropped from
		// the account.
		c.emv.put("5A", StandInReader.unhex("6217001234567890123F"));
		c.emv.put("57", StandInReader.unhex("6217001234567890123D2512201123456789"));
		readCard(c);
		assertEquals("[notify, success]", calls.toString());
		assertEquals(2, reader.commands.stream().filter(x -> x == 0x2001).count());
		assertEquals("6217001234567890123", card.getAccount());
		assertArrayEquals(StandInReader.unhex("A000000333010101"), card.getIcAID());
		assertEquals("PBOC DEBIT", card.getIcAPPLAB());
		assertEquals("PBOC", card.getIcAPPNM());
		assertArrayEquals(new byte[] {0, 0x12}, card.getIcATC());
		assertEquals("251231", card.getIcCardExpDate());
		assertEquals("01", card.getIcCardSeqNumber());
		assertEquals("0000008000", StandInReader.hex(card.getIcTVR()));
		assertEquals("E800", StandInReader.hex(card.getIcTSI()));
		assertEquals("6217001234567890123=2512201123456789", new String(card.getTrack2Data()));
		assertEquals("1122334455667788", StandInReader.hex(card.getIcTC()));
		String field55 = StandInReader.hex(card.getIcTag55Data());
		// Field 55 starts with tag 9F26, length 8, and then the cryptogram, which is also what
		// getIcTC returns.
		assertTrue(field55.startsWith("9F26081122334455667788"));
		// The amount 1234 passed to readCard comes back as the six-byte BCD tag 9F02,
		// 000000001234.
		assertTrue(field55.contains("9F0206000000001234"));
		assertFalse(reader.commands.contains(0x3004)); // open for the issuer's answer
	}

	@Test
	public void cardholderCancels() throws Exception {
		// The reader answers the prompt with code 0, which the adapter reports as a cancel.
		reader.cancelAtPrompt = true;
		readCard(null);
		assertEquals("[notify, cancel]", calls.toString());
	}

	@Test
	public void emvSecondIssuance() throws Exception {
		readCard(StandInReader.Card.inserted(IC_CARD));
		// Scripts 71 and 72 and auth data 91 are handed over as raw values; the reader parses them
		// back out of the issuer TLV it is sent.
		run(() -> mpos.emvSecondIssuance("00", new byte[] {(byte) 0x9F, 0x18, 0}, new byte[] {(byte) 0x86, 1, 0x55},
				StandInReader.unhex("0102030405060708")));
		assertTrue(reader.issuerApproved);
		assertEquals("9F1800", StandInReader.hex(reader.issuerTags.get("71")));
		assertEquals("860155", StandInReader.hex(reader.issuerTags.get("72")));
		assertEquals("0102030405060708", StandInReader.hex(reader.issuerTags.get("91")));
		// Applying the issuer's answer ends with 0x3004, which closes the EMV session.
		assertEquals(0x3004, (int) reader.commands.get(reader.commands.size() - 1));
	}

	@Test
	public void cancelStopsTheRead() throws Exception {
		// With no card, the read blocks at the prompt for up to 60 seconds, so it runs on another
		// thread.
		Future<?> read = start(Executors.callable(() -> mpos.readCard(1234, 60, app)));
		waitFor(() -> reader.commands.contains(0x2001));
		mpos.cancel();
		waitFor(read::isDone);
		// A cancel from the app ends the read with fail, not cancel.
		assertEquals("[notify, fail]", calls.toString());
	}
}
