package com.mf.mpos.util;

import android.util.Log;

import com.mf.mpos.pub.EmvTlvData;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Byte, hex and BCD helpers shared by the messages and the adapters. Hex text is upper case; a
 * type of 0 aligns an odd count of digits to the left, 1 to the right.
 */
public class Misc {
	static final Charset GBK = Charset.forName("GBK");
	static final String HEX = "0123456789ABCDEF";

	public static void traceHex(String tag, String msg, byte[] data, int len) {
		Log.d(tag, msg + hex2asc(data, len * 2, 0));
	}

	public static byte[] asc2hex(String s, int len, int type) {
		return asc2hex(s, 0, len, type);
	}

	/**
	 * Packs len hex digits of s, from offset, two to a byte: "0123" gives {0x01, 0x23}.
	 */
	public static byte[] asc2hex(String s, int offset, int len, int type) {
		byte[] ret = new byte[(len + 1) / 2];
		int shift = (type == 1 && len % 2 == 1) ? 1 : 0;
		for (int i = 0; i < len; i++) {
			int n = i + shift;
			int v = Character.digit(s.charAt(offset + i), 16) & 0x0F;
			ret[n / 2] |= (byte) (n % 2 == 0 ? v << 4 : v);
		}
		return ret;
	}

	public static String hex2asc(byte[] b) {
		return hex2asc(b, b.length * 2, 0);
	}

	/**
	 * Gives len hex digits of b: {0x01, 0x23} gives "0123".
	 */
	public static String hex2asc(byte[] b, int len, int type) {
		byte[] dest = new byte[len];
		hex2asc(b, 0, len, type, dest, 0);
		return new String(dest);
	}

	public static void hex2asc(byte[] src, int srcOffset, int len, int type, byte[] dest, int destOffset) {
		int shift = (type == 1 && len % 2 == 1) ? 1 : 0;
		for (int i = 0; i < len; i++) {
			int n = i + shift;
			int v = src[srcOffset + n / 2] >> (n % 2 == 0 ? 4 : 0);
			dest[destOffset + i] = (byte) HEX.charAt(v & 0x0F);
		}
	}

	/**
	 * GBK text, ending at the first zero byte.
	 */
	public static String BytesToStr(byte[] b, int begin, int len) {
		int end = begin;
		while (end < begin + len && b[end] != 0) {
			end++;
		}
		return new String(b, begin, end - begin, GBK);
	}

	public static String BytesToStrByJniGBK(byte[] b, int begin, int len) {
		return BytesToStr(b, begin, len);
	}

	public static byte[] StrToBytes(String s) {
		return s.getBytes(GBK);
	}

	public static void memcpy(byte[] dest, int destOffset, byte[] src, int srcOffset, int len) {
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}

	public static byte[] getByteArray(byte[] src, int offset, int len) {
		byte[] ret = new byte[len];
		System.arraycopy(src, offset, ret, 0, len);
		return ret;
	}

	/**
	 * Reads a two-byte BCD length at index and returns the bytes that follow it.
	 */
	public static byte[] LLxx2Byte(byte[] src, int index) {
		int len = Integer.parseInt(hex2asc(getByteArray(src, index, 2)));
		return getByteArray(src, index + 2, len);
	}

	/**
	 * Drops the 'F' padding at the end of BCD digits.
	 */
	public static String removef(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == 'F' || s.charAt(end - 1) == 'f')) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * Fills s up to len characters, on the left with type 0, on the right with type 1.
	 */
	public static String fillstr(String s, String fill, int len, int type) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			if (type == 0)
				sb.insert(0, fill);
			else
				sb.append(fill);
		}
		return sb.toString();
	}

	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tag, BER length and value at offset. Returns the bytes written.
	 */
	public static int packTlv(byte[] out, int offset, byte[] tag, int taglen, byte[] value, int valuelen) {
		int i = offset;
		System.arraycopy(tag, 0, out, i, taglen);
		i += taglen;
		if (valuelen > 0xFF) {
			out[i++] = (byte) 0x82;
			out[i++] = (byte) (valuelen >> 8);
		} else if (valuelen > 0x7F) {
			out[i++] = (byte) 0x81;
		}
		out[i++] = (byte) valuelen;
		System.arraycopy(value, 0, out, i, valuelen);
		return i + valuelen - offset;
	}

	/**
	 * Splits len bytes of BER-TLV into out. Stops at a truncated entry. Returns the entries added.
	 */
	public static int unPackTlv(Vector<EmvTlvData> out, byte[] data, int len) {
		int count = 0;
		int i = 0;
		while (i < len) {
			int tagstart = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < len && (data[i++] & 0x80) != 0)
					;
			}
			if (i >= len)
				break;
			byte[] tag = getByteArray(data, tagstart, i - tagstart);
			int vlen = data[i++] & 0xFF;
			if (vlen > 0x80) {
				int n = vlen & 0x7F;
				vlen = i + n <= len ? BytesToInt(data, i, n) : len;
				i += n;
			}
			if (vlen > len - i)
				break;
			out.add(new EmvTlvData(tag, getByteArray(data, i, vlen)));
			i += vlen;
			count++;
		}
		return count;
	}

	/**
	 * Big-endian.
	 */
	public static void Int2ToByte(int value, byte[] buff, int index, int len) {
		for (int i = len - 1; i >= 0; i--) {
			buff[index + i] = (byte) value;
			value >>= 8;
		}
	}

	public static int BytesToInt(byte[] buff, int index, int len) {
		int ret = 0;
		for (int i = 0; i < len; i++) {
			ret = (ret << 8) | (buff[index + i] & 0xFF);
		}
		return ret;
	}
}
