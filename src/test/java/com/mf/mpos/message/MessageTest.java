/*
 * Builds frames with MessageSend, checks their layout, then parses the same bytes with MessageRecv
 * as if they were a reply. frame writes the packet and checks its header, length field, ID, end
 * byte and check byte before returning the parser. The tests add fields of each kind and read them
 * back in the same order. They also map result digits and negative lengths to COMMRET values.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A frame that MessageSend built, read back with MessageRecv as a reply. Its first two data bytes
 * stand where a reply has its result digits.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	static MessageRecv frame(MessageSend send) {
		// 256 bytes is enough for the fields these tests add.
		byte[] out = new byte[256];
		int len = send.createPacket(out);
		assertEquals('M', out[0]);
		assertEquals('F', out[1]);
		// Bytes 2 and 3 hold the length as four decimal digits, two per byte, counting all but 6
		// bytes of the frame; a 20-byte frame has 00 14 there.
		assertEquals(String.format("%04d", len - 6), Misc.hex2asc(new byte[] {out[2], out[3]}));
		// Byte 7 carries the current MessageSend.ID.
		assertEquals(MessageSend.ID, out[7]);
		assertEquals(MessageSend.ETX, out[len - 2]);
		// The XOR over bytes 2 to the end must be 0, so the last byte is the XOR of bytes 2 up to
		// and including the ETX.
		byte lrc = 0;
		for (int i = 2; i < len; i++)
			lrc ^= out[i];
		assertEquals(0, lrc);
		return new MessageRecv(out, len);
	}

	@Test
	public void fieldsReadBackInOrder() {
		MessageSend s = new MessageSend(0x1002);
		// These two bytes fill the place of a reply's result digits, and '0','0' reads as NOERROR.
		s.Add((byte) '0');
		s.Add((byte) '0');
		s.AddLL("序列号SN");
		// This reads back as 123: the hex digits 0123 come back as a decimal number.
		s.Add((short) 0x0123);
		s.Add(Misc.asc2hex("20261218101500", 14, 0));
		s.AddLL(new byte[] {1, 2, 3});
		// Seven digits pack into four bytes with a 0 pad on the right, so they read back as
		// 62220210.
		s.AddLL(Misc.asc2hex("6222021", 7, 0));
		// Only the first 2 of the 4 bytes are added.
		s.Add(new byte[] {9, 8, 7, 6}, 2);
		// The string takes 4 bytes, one more than its 3 characters; readString(4) gives back lsh,
		// and the index then sits at the end.
		s.Add("lsh");
		MessageRecv r = frame(s);
		assertEquals(CommEnum.COMMRET.NOERROR, r.getCommRet());
		assertEquals("序列号SN", r.readLLString(false));
		assertEquals(123, r.readshort());
		assertEquals("20261218101500", r.readhex2asc(7));
		assertArrayEquals(new byte[] {1, 2, 3}, r.readLLByte());
		assertEquals("62220210", r.readLLString(true));
		assertArrayEquals(new byte[] {9, 8}, r.readBytes(2));
		assertEquals("lsh", r.readString(4));
		assertTrue(r.isIndexEnd());
	}

	@Test
	public void resultCodes() {
		MessageSend s = new MessageSend(1);
		s.Add((byte) '0');
		s.Add((byte) '2');
		// '0','2' reads as CANCEL, while a non-digit first byte gives OTHERERR.
		assertEquals(CommEnum.COMMRET.CANCEL, frame(s).getCommRet());
		MessageSend bad = new MessageSend(1);
		bad.Add((byte) 'x');
		bad.Add((byte) '1');
		assertEquals(CommEnum.COMMRET.OTHERERR, frame(bad).getCommRet());
		// With no data, a length of -3 gives TIMEOUT and -5 gives CONNDISCONNECT.
		assertEquals(CommEnum.COMMRET.TIMEOUT, new MessageRecv(null, -3).getCommRet());
		assertEquals(CommEnum.COMMRET.CONNDISCONNECT, new MessageRecv(null, -5).getCommRet());
	}
}
