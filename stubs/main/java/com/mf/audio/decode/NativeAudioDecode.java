/*
 * Java replacement of the native audio decoder, which can't be had. It
 * demodulates the line code that MfAudioTrack writes: each bit flips the level at its start and a
 * 1 flips it again halfway; idle ones lead a frame; bytes go least significant bit first, each
 * followed by an even-parity bit. A frame is STX (0x55 from the reader, 0xAA to it), two length
 * bytes (the top two bits of the first one carry the rate base), the payload, the XOR of the
 * length bytes and the payload, then 0xFF. The bit time is measured from the idle ones, so any
 * rate decodes.
 */
package com.mf.audio.decode;

import java.io.ByteArrayOutputStream;

public class NativeAudioDecode {
	static final String VERSION = "java-decode 1.0";
	static Decoder decoder = new Decoder();

	public static void lib_ver(byte[] ver) {
		byte[] b = VERSION.getBytes();
		System.arraycopy(b, 0, ver, 0, Math.min(b.length, ver.length - 1));
	}

	public static void decode_mode_init(int type, int bpsBase) {
		decoder = new Decoder();
	}

	/**
	 * Returns 1 when a frame's start was seen in these samples; the payload of each frame whose
	 * check holds goes to data, and its length to dataCount[0].
	 */
	public static int decode_mode_proc(int type, short[] wav, int wavCount, byte[] data, int[] dataCount) {
		return decoder.proc(wav, wavCount, data, dataCount);
	}

	public static class Decoder {
		static final int HUNT = 0, IDLE = 1, FRAME = 2;
		static final int LEVEL = 1000;

		int state = HUNT;
		int level = 0;
		int run = 0;
		/** Samples in half a bit, measured from the idle ones. */
		float half;
		int idleCount;
		float idleSum;
		boolean pendingShort;
		int bits, bitCount, stxBits;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		/** The rate base of the last frame, from the top bits of its first length byte. */
		public int rateBase;
		boolean started;

		public int proc(short[] wav, int wavCount, byte[] data, int[] dataCount) {
			started = false;
			dataCount[0] = 0;
			for (int i = 0; i < wavCount; i++) {
				int l = wav[i] > LEVEL ? 1 : wav[i] < -LEVEL ? -1 : level;
				run++;
				if (l != level) {
					if (level != 0)
						interval(run, data, dataCount);
					level = l;
					run = 0;
				}
			}
			return started ? 1 : 0;
		}

		void interval(int n, byte[] data, int[] dataCount) {
			if (state == HUNT) {
				float avg = idleCount > 0 ? idleSum / idleCount : n;
				if (Math.abs(n - avg) * 3 > avg) {
					idleCount = 0;
					idleSum = 0;
				}
				idleCount++;
				idleSum += n;
				if (idleCount >= 16) {
					half = idleSum / idleCount;
					state = IDLE;
				}
				return;
			}
			if (n >= 3 * half) {
				reset();
				return;
			}
			boolean isLong = n >= 1.5f * half;
			if (state == IDLE) {
				if (isLong) {
					state = FRAME;
					frame.reset();
					pendingShort = false;
					bits = 0;
					bitCount = 0;
					stxBits = 0;
					bit(0, data, dataCount);
				}
				return;
			}
			if (isLong) {
				if (pendingShort)
					reset();
				else
					bit(0, data, dataCount);
			} else if (pendingShort) {
				pendingShort = false;
				bit(1, data, dataCount);
			} else {
				pendingShort = true;
			}
		}

		void reset() {
			state = HUNT;
			idleCount = 0;
			idleSum = 0;
		}

		void bit(int b, byte[] data, int[] dataCount) {
			if (frame.size() == 0) {
				// The start byte, from its first 0: 0x55 is 0101010 then parity 0 (its first 1
				// ran with the idle ones); 0xAA is 01010101 then parity 0.
				stxBits |= b << bitCount++;
				if (bitCount == 8 && stxBits == 0x2A) {
					frame.write(0x55);
				} else if (bitCount == 9 && stxBits == 0xAA) {
					frame.write(0xAA);
				} else if (bitCount >= 8 && stxBits != 0xAA) {
					reset();
					return;
				} else {
					return;
				}
				started = true;
				bitCount = 0;
				return;
			}
			bits |= b << bitCount++;
			if (bitCount < 9)
				return;
			if (Integer.bitCount(bits) % 2 != 0) {
				reset();
				return;
			}
			frame.write(bits & 0xFF);
			bits = 0;
			bitCount = 0;
			byte[] f = frame.toByteArray();
			if (f.length < 3)
				return;
			int len = ((f[1] & 0x3F) << 8) | (f[2] & 0xFF);
			if (f.length < len + 5)
				return;
			state = IDLE;
			int check = 0;
			for (int i = 1; i < len + 3; i++)
				check ^= f[i];
			if ((byte) check == f[len + 3] && f[len + 4] == (byte) 0xFF
					&& dataCount[0] + len <= data.length) {
				rateBase = (f[1] & 0xC0) >> 6;
				System.arraycopy(f, 3, data, dataCount[0], len);
				dataCount[0] += len;
			}
		}
	}
}
