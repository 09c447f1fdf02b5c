/*
 * Drives each Controler job over classic Bluetooth against the StandInReader and checks the parsed
 * results against the reader's fields and the constants in ReaderTestBase. The base class's
 * @Before sets up the reader and the SDK, connectReader then connects, and the base @After
 * disconnects. Each test sets reader.card or other reader flags before the job that needs them.
 * Several tests read reader.commands to check which command code the reader received last.
 */
package com.mf.mpos;

import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.standin.StandInReader;
import com.mf.mpos.util.Misc;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each job of the facade against the stand-in reader on classic Bluetooth.
 */
public class ControlerTest extends ReaderTestBase {
	@Before
	public void connectReader() throws Exception {
		// Runs after the base class's setUpReader, since JUnit runs superclass @Before methods
		// first.
		connect();
	}

	@Test
	public void readPosInfo2() throws Exception {
		// A key status of 1 is expected to come back as MAINKEYLOAD.
		reader.keyStatus = 1;
		ReadPosInfoResult r = call(Controler::ReadPosInfo2);
		assertEquals(CommEnum.COMMRET.NOERROR, r.commResult);
		assertEquals("SN20261218", r.sn);
		assertEquals("MP63", r.model);
		assertEquals("V2.1.0", r.posVer);
		assertEquals("D1.0", r.dataVer);
		assertEquals(CommEnum.POSSTATUS.MAINKEYLOAD, r.initStatus);
	}

	@Test
	public void getDatetime() throws Exception {
		GetDateTimeResult r = call(Controler::GetDatetime);
		// The local name hides the reader field in this method. The reader's clock string is
		// parsed as yyyyMMddHHmmss and must be within 60 seconds of the host clock.
		long reader = new SimpleDateFormat("yyyyMMddHHmmss").parse(r.datetime).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - reader) < 60000);
	}

	@Test
	public void openCardReaderThenReadMagcard() throws Exception {
		reader.card = StandInReader.Card.swiped(TRACK2, TRACK3);
		// The card is read in two steps: OpenCardReader reports which kind of card appeared, then
		// ReadMagcard fetches the tracks.
		OpenCardReaderResult open = call(() -> Controler.OpenCardReader("消费", 100, 30, CommEnum.OPENCARDTYPE.COMBINED, "请输入密码"));
		assertEquals(CommEnum.SWIPECARDTYPE.MAGCARD, open.cardType);
		ReadMagcardResult r = call(() -> Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK));
		// The PAN is TRACK2 up to its D separator: 6222021234567890123.
		assertEquals("6222021234567890123", r.sPan);
		assertEquals(TRACK2, r.sTrack2);
		assertEquals(TRACK3, r.sTrack3);
	}

	@Test
	public void emvStepsOnAnInsertedCard() throws Exception {
		reader.card = StandInReader.Card.inserted(IC_CARD);
		assertEquals(CommEnum.SWIPECARDTYPE.ICCARD,
				call(() -> Controler.OpenCardReader("消费", 1234, 30, CommEnum.OPENCARDTYPE.COMBINED, "")).cardType);
		// With FORCEONLINE.YES the expected result is ONLINE, which the online-response calls
		// below build on.
		StartEmvResult start = call(() -> Controler.StartEmv(1234, 0, CommEnum.TRANSTYPE.FUNC_SALE,
				CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES));
		assertEquals(CommEnum.STARTEMVRESULT.ONLINE, start.execResult);

		// Four tags are asked for, but 9F63 is not in IC_CARD, so three come back in request
		// order: 9F26 from the card, 9F02 as the amount 1234 padded to 12 digits, and 5A as the
		// PAN.
		GetEmvDataResult data = call(() -> Controler.GetEmvData(Arrays.asList(EmvTagDef.EMV_TAG_9F26_IC_AC,
				EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN, EmvTagDef.EMV_TAG_9F63_TM_BIN, EmvTagDef.EMV_TAG_5A_IC_PAN)));
		Vector<EmvTlvData> tlv = new Vector<EmvTlvData>();
		Misc.unPackTlv(tlv, data.tlvData, data.tlvData.length);
		assertEquals(3, tlv.size());
		assertEquals("1122334455667788", tlv.get(0).datahex2asc());
		assertEquals("000000001234", tlv.get(1).datahex2asc());
		assertEquals("6222021234567890", tlv.get(2).datahex2asc());

		// 16 bytes of issuer data; the approval sends all 16 and the decline below sends only the
		// first 4.
		byte[] issuer = StandInReader.unhex("8A023030910A0102030405060708090A");
		EmvDealOnlineRspResult approved = call(() -> Controler.EmvDealOnlineRsp(true, issuer, issuer.length));
		assertEquals(CommEnum.EMVDEALONLINERSP.SUCC, approved.authResult);
		assertArrayEquals(issuer, reader.issuerData);
		EmvDealOnlineRspResult declined = call(() -> Controler.EmvDealOnlineRsp(false, issuer, 4));
		assertEquals(CommEnum.EMVDEALONLINERSP.DECLINE, declined.authResult);
		assertFalse(reader.issuerApproved);

		// EndEmv must be the last command the reader saw, with code 0x3004.
		assertEquals(CommEnum.COMMRET.NOERROR, call(Controler::EndEmv).commResult);
		assertEquals(0x3004, (int) reader.commands.get(reader.commands.size() - 1));
	}

	@Test
	public void readCardWithSteps() throws Exception {
		reader.card = StandInReader.Card.swiped(TRACK2, TRACK3);
		List<Byte> steps = new ArrayList<Byte>();
		ReadCardParam param = new ReadCardParam();
		param.setAmount(100);
		param.setCardTimeout((byte) 150);
		param.setOnSteplistener(steps::add);
		ReadCardResult r = call(() -> Controler.ReadCard(param));
		assertTrue(r.isSucc());
		// The step listener receives 1 and then 2 during the read.
		assertEquals(Arrays.asList((byte) 1, (byte) 2), steps);
		assertEquals("6222021234567890123", r.pan);
		// Expiry and service code follow the D in TRACK2: D2512201 gives 2512 and 201.
		assertEquals("2512", r.expData);
		assertEquals("201", r.serviceCode);
		assertEquals(TRACK2, r.getTrack2_byLen());
		assertEquals(TRACK3, r.getTrack3_byLen());
		assertEquals(reader.ksn, r.ksn);
	}

	@Test
	public void getTusnInfo() throws Exception {
		GetTusnInfoResult r = call(Controler::GetTusnInfo);
		assertEquals("000011112222", r.tusn);
		// Only the lengths of the random value and the SN data are checked: 8 and 16 characters.
		assertEquals(8, r.random.length());
		assertEquals(16, r.sndata.length());
	}

	@Test
	public void cancelCommEndsTheCardPromptWithCancel() throws Exception {
		// Started without waiting so the main thread can cancel while the prompt runs; the
		// 60-second timeout keeps the prompt from timing out first.
		Future<OpenCardReaderResult> open = start(() -> Controler.OpenCardReader("消费", 100, 60, CommEnum.OPENCARDTYPE.COMBINED, ""));
		// Seeing 0x2001 at the reader shows the prompt is open before CancelComm is called.
		waitFor(() -> reader.commands.contains(0x2001));
		Controler.CancelComm();
		waitFor(open::isDone);
		assertEquals(CommEnum.COMMRET.CANCEL, open.get().commResult);
		// After the cancel, the reader's last command is 0x1001, and the next job still succeeds,
		// so the link survives the cancel.
		assertEquals(0x1001, (int) reader.commands.get(reader.commands.size() - 1));
		assertEquals(CommEnum.COMMRET.NOERROR, call(Controler::ReadPosInfo2).commResult);
	}

	/** The reader's other answers at the prompt and outside a card read, and the ID's wrap. */
	@Test
	public void replyRules() throws Exception {
		// Starting at 126 puts the ID's wrap within the next two exchanges; the ID must be 0 after
		// them.
		MessageSend.ID = 126;
		assertEquals(CommEnum.COMMRET.NOERROR, call(Controler::ReadPosInfo2).commResult);
		assertEquals(CommEnum.COMMRET.NOERROR, call(Controler::ResetPos).commResult);
		assertEquals(0, MessageSend.ID);

		// reader.card is never set in this test, so every prompt finds no card. A 1-second prompt
		// times out, ReadCard reports card type 5 without success, and with cancelAtPrompt set the
		// prompt ends as USERCACEL.
		assertEquals(CommEnum.SWIPECARDTYPE.TIMEOVER,
				call(() -> Controler.OpenCardReader("", 0, 1, CommEnum.OPENCARDTYPE.COMBINED, "")).cardType);
		ReadCardParam param = new ReadCardParam();
		param.setCardTimeout((byte) 1);
		ReadCardResult timeout = call(() -> Controler.ReadCard(param));
		assertFalse(timeout.isSucc());
		assertEquals(5, timeout.cardType);
		reader.cancelAtPrompt = true;
		assertEquals(CommEnum.SWIPECARDTYPE.USERCACEL,
				call(() -> Controler.OpenCardReader("", 0, 30, CommEnum.OPENCARDTYPE.COMBINED, "")).cardType);

		// Outside a card read, ReadMagcard fails with OTHERERR and StartEmv with FAIL.
		CommResult noSwipe = call(() -> Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK));
		assertEquals(CommEnum.COMMRET.OTHERERR, noSwipe.commResult);
		assertEquals(CommEnum.STARTEMVRESULT.FAIL, call(() -> Controler.StartEmv(1, 0, CommEnum.TRANSTYPE.FUNC_SALE,
				CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES)).execResult);
	}

	/** An inserted card read in one exchange carries its EMV data and PAN sequence number. */
	@Test
	public void readCardOnAnInsertedCard() throws Exception {
		reader.card = StandInReader.Card.inserted(IC_CARD);
		ReadCardParam param = new ReadCardParam();
		param.setAmount(500);
		param.setTags(Arrays.asList(EmvTagDef.EMV_TAG_9F26_IC_AC, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN));
		ReadCardResult r = call(() -> Controler.ReadCard(param));
		// Card type 2 is the inserted card, read in a single ReadCard with no OpenCardReader
		// before it.
		assertEquals(2, r.cardType);
		// Tags come back in request order as hex TLV: 9F26, length 08, then the card's value; then
		// 9F02, length 06, then the amount 500 padded to 000000000500.
		assertEquals("9F26081122334455667788" + "9F0206000000000500", r.icData);
		// The PAN sequence number is the card's 5F34 value.
		assertEquals("01", r.pansn);
		// Track 2 is the card's tag 57 with its trailing F pad dropped.
		assertEquals("6222021234567890D2512201123456789", r.getTrack2_byLen());
	}
}
