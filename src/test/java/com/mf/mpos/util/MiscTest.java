/*
 * Checks Misc's TLV packing and unpacking, and its conversions between digit strings, packed
 * bytes, integers and GBK text, each by comparing a worked result or a round trip.
 */
package com.mf.mpos.util;

import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	@Test
	public void tlvPacksAndUnpacks() {
		byte[] out = new byte[512];
		byte[] longValue = new byte[200];
		Arrays.fill(longValue, (byte) 0x5A);
		// The 8-byte value under a two-byte tag packs to 2 + 1 + 8 = 11 bytes: one length byte is
		// enough.
		int n = Misc.packTlv(out, 0, EmvTagDef.EMV_TAG_9F26_IC_AC, 2, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 8);
		assertEquals(11, n);
		// A 200-byte value needs a two-byte length, so one tag byte plus two length bytes plus 200
		// gives 203.
		n += Misc.packTlv(out, n, EmvTagDef.EMV_TAG_71_ISS_RMTF, 1, longValue, 200);
		assertEquals(11 + 203, n);
		// A zero-length value is still packed as its own entry, which the unpack below must
		// return.
		n += Misc.packTlv(out, n, EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT, 1, new byte[0], 0);

		Vector<EmvTlvData> tlv = new Vector<EmvTlvData>();
		assertEquals(3, Misc.unPackTlv(tlv, out, n));
		assertEquals("0102030405060708", tlv.get(0).datahex2asc());
		assertArrayEquals(EmvTagDef.EMV_TAG_71_ISS_RMTF, tlv.get(1).tag);
		assertArrayEquals(longValue, tlv.get(1).data);
		assertEquals(0, tlv.get(2).data.length);

		Vector<EmvTlvData> cut = new Vector<EmvTlvData>();
		// The first 100 bytes hold only the 11-byte first entry whole; the second would end at
		// byte 214, so it is left out rather than failing the unpack.
		assertEquals(1, Misc.unPackTlv(cut, out, 100));
	}

	@Test
	public void textForms() {
		// fillstr pads "1234" on the left to twelve zeros-and-digits, which pack into six bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0x12, 0x34},
				Misc.asc2hex(Misc.fillstr("1234", "0", 12, 0), 0, 12, 0));
		// An odd digit count is padded with a 0 nibble at the end when the last argument is 0, and
		// at the front when it is 1.
		assertArrayEquals(new byte[] {0x12, 0x30}, Misc.asc2hex("123", 3, 0));
		assertArrayEquals(new byte[] {0x01, 0x23}, Misc.asc2hex("123", 3, 1));
		assertEquals("123", Misc.hex2asc(new byte[] {0x01, 0x23}, 3, 1));
		assertEquals("6222021234567890123", Misc.removef("6222021234567890123F"));
		// The two leading bytes give a length of 2, so 7 and 8 are taken and the trailing 9 is
		// ignored.
		assertArrayEquals(new byte[] {7, 8}, Misc.LLxx2Byte(new byte[] {0, 0x02, 7, 8, 9}, 0));
		byte[] b = new byte[4];
		Misc.Int2ToByte(-2, b, 0, 4);
		assertEquals(-2, Misc.BytesToInt(b, 0, 4));
		// The GBK text is padded with zero bytes to 10, and the decode drops the padding.
		assertEquals("商户", Misc.BytesToStrByJniGBK(Arrays.copyOf(Misc.StrToBytes("商户"), 10), 0, 10));
	}
}
