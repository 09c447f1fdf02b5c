/*
 * Checks mappings and message texts directly, without a reader or connection. It covers UpayPub's
 * conversions of start-EMV results, device status and transaction types, UpdatePosResult's message
 * and completion flag, and ReadCardResult's card-type names and success flag in two locales.
 * Controler.locale is a static field shared by all tests, so the @After sets it back to Chinese
 * after each test.
 */
package com.mf.mpos.pub;

import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.UpdatePosResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs and apps rest on, where no job reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@After
	public void chinese() {
		Controler.locale = Locale.CHINESE;
	}

	@Test
	public void upayCodes() {
		assertEquals(CommEnum.STARTEMVRESULT.SUCC, UpayPub.convertStartEmvResult((byte) 0));
		assertEquals(CommEnum.STARTEMVRESULT.ACCEPT, UpayPub.convertStartEmvResult((byte) 1));
		assertEquals(CommEnum.STARTEMVRESULT.REJECT, UpayPub.convertStartEmvResult((byte) 2));
		assertEquals(CommEnum.STARTEMVRESULT.FALLBACK, UpayPub.convertStartEmvResult((byte) -2));
		// Unknown codes fall back: 9 gives REJECT here, and 7 gives DEFAULT for the device status.
		assertEquals(CommEnum.STARTEMVRESULT.REJECT, UpayPub.convertStartEmvResult((byte) 9));
		assertEquals(CommEnum.POSSTATUS.DEFAULT, UpayPub.convertPosStatus((byte) -1));
		assertEquals(CommEnum.POSSTATUS.WORKKEYLOAD, UpayPub.convertPosStatus((byte) 0));
		assertEquals(CommEnum.POSSTATUS.KEKLOAD, UpayPub.convertPosStatus((byte) 2));
		assertEquals(CommEnum.POSSTATUS.DEFAULT, UpayPub.convertPosStatus((byte) 7));
		assertEquals(0x03, UpayPub.get_emv_trans_type(CommEnum.TRANSTYPE.FUNC_PREAUTH));
		assertEquals(0x31, UpayPub.get_emv_trans_type(CommEnum.TRANSTYPE.FUNC_ALLIANCE_BALANCE));
		assertEquals(0x62, UpayPub.get_emv_trans_type(CommEnum.TRANSTYPE.FUNC_EC_NOT_BIND_IN));
		assertEquals(0x00, UpayPub.get_emv_trans_type(CommEnum.TRANSTYPE.FUNC_BONUS_IIS_SALE));
		assertEquals(0x67, UpayPub.get_emv_trans_type(CommEnum.TRANSTYPE.FUNC_EC_BALANCE));
	}

	@Test
	public void updateResult() {
		UpdatePosResult r = new UpdatePosResult();
		// When the exchange fails, the message reports only the exchange failure.
		r.commResult = CommEnum.COMMRET.TIMEOUT;
		assertEquals("通讯失败:超时", r.getErrorMsg());
		r.commResult = CommEnum.COMMRET.NOERROR;
		r.rescode = CommEnum.UPDATERESCODE.SUCC;
		r.resstatus = CommEnum.UPDATESTATUS.END;
		// SUCC with END is not complete until bUpdateSucc is set; until then the message is the
		// check-error text.
		assertEquals("校验错误", r.getErrorMsg());
		assertFalse(r.isComplete());
		r.bUpdateSucc = true;
		assertEquals("升级成功", r.getErrorMsg());
		assertTrue(r.isComplete());
		r.rescode = CommEnum.UPDATERESCODE.FAIL;
		r.resstatus = CommEnum.UPDATESTATUS.UPDATING;
		// A failed code during UPDATING gives both words joined by a space.
		assertEquals("失败 升级中", r.getErrorMsg());
		assertFalse(r.isComplete());
	}

	@Test
	public void cardTypeNames() {
		ReadCardResult r = new ReadCardResult();
		r.commResult = CommEnum.COMMRET.NOERROR;
		// Type 4 has its own name but does not count as success; type 3 does.
		r.cardType = 4;
		assertEquals("强制IC卡", r.getCartTypeName());
		assertFalse(r.isSucc());
		// An unknown type falls back to the label with the number, and toString uses the same
		// label.
		r.cardType = 9;
		assertEquals("用卡类型:9", r.getCartTypeName());
		assertTrue(r.toString().contains("通讯结果:成功\n用卡类型:9\n"));
		// Changing the locale switches the names to English for the same result.
		Controler.locale = Locale.ENGLISH;
		assertEquals("Card Type:9", r.getCartTypeName());
		r.cardType = 3;
		assertEquals("Swing card", r.getCartTypeName());
		assertTrue(r.isSucc());
	}
}
