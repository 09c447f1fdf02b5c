package com.mf.mpos.message;

import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;

/**
 * Builds one request frame: 'M' 'F', a two-byte BCD length (the frame's length less 6), the
 * two-byte command, a reserved byte, the ID, the data, then ETX and the XOR of every byte from the
 * length to ETX.
 */
public class MessageSend {
	public static final byte ETX = 0x03;
	/**
	 * The ID of the last frame built, 0 to 127. The reply carries this ID plus one.
	 */
	public static int ID = 0;

	int command;
	ByteArrayOutputStream data = new ByteArrayOutputStream();

	public MessageSend(int command) {
		this.command = command;
	}

	public void Add(byte b) {
		data.write(b);
	}

	/**
	 * Big-endian.
	 */
	public void Add(short s) {
		data.write(s >> 8);
		data.write(s);
	}

	public void Add(byte[] b) {
		data.write(b, 0, b.length);
	}

	public void Add(byte[] b, int len) {
		data.write(b, 0, len);
	}

	/**
	 * GBK text ended by a zero byte.
	 */
	public void Add(String s) {
		Add(Misc.StrToBytes(s));
		data.write(0);
	}

	/**
	 * A two-byte BCD length, as Misc.LLxx2Byte reads it, then the bytes.
	 */
	public void AddLL(byte[] b) {
		String ll = String.format("%04d", b.length);
		Add(Misc.asc2hex(ll, 4, 0));
		Add(b);
	}

	public void AddLL(String s) {
		AddLL(Misc.StrToBytes(s));
	}

	/**
	 * Takes the next ID and writes the frame into out. Returns the frame's length.
	 */
	public int createPacket(byte[] out) {
		ID = (ID + 1) % 128;
		byte[] body = data.toByteArray();
		int len = body.length + 8 + 2;
		out[0] = 0x4d;
		out[1] = 0x46;
		byte[] bcd = Misc.asc2hex(String.format("%04d", len - 6), 4, 0);
		out[2] = bcd[0];
		out[3] = bcd[1];
		out[4] = (byte) (command >> 8);
		out[5] = (byte) command;
		out[6] = 0;
		out[7] = (byte) ID;
		System.arraycopy(body, 0, out, 8, body.length);
		out[len - 2] = ETX;
		byte lrc = 0;
		for (int i = 2; i < len - 1; i++) {
			lrc ^= out[i];
		}
		out[len - 1] = lrc;
		return len;
	}
}
