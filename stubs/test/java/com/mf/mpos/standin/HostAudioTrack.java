/*
 * Stand-in of the host's audio (Robolectric's ShadowAudioTrack, extended, and ShadowAudioRecord's
 * source): the audio jack with the stand-in reader plugged in. What AudioTrack plays is decoded
 * (with the decoder of NativeAudioDecode) and handed to the reader; the reader's frames are
 * encoded in the same line code, at the rate base that the SDK's last frame asked for, and
 * recorded by AudioRecord, with silence between them, at the pace of a real line.
 */
package com.mf.mpos.standin;

import android.media.AudioTrack;

import com.mf.audio.decode.NativeAudioDecode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
	static final int AMPLITUDE = 16000;
	static StandInReader reader;
	static NativeAudioDecode.Decoder decoder;
	/** The reader's signal, waiting to be recorded. */
	static final ConcurrentLinkedQueue<Short> line = new ConcurrentLinkedQueue<Short>();

	/** Plugs the reader into the jack: its output goes to the recorder. */
	public static void plugIn(StandInReader r) {
		reader = r;
		decoder = new NativeAudioDecode.Decoder();
		line.clear();
		r.line = frame -> encode(frame, decoder.rateBase == 1 ? 10 : 20);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return 0;
				}
				int n = Math.min(size, 441);
				for (int i = 0; i < n; i++) {
					Short s = line.poll();
					audioData[offset + i] = s == null ? 0 : s;
				}
				return n;
			}
		});
	}

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		byte[] out = new byte[4096];
		int[] count = new int[1];
		decoder.proc(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts), sizeInShorts,
				out, count);
		if (count[0] > 0)
			reader.feed(out, 0, count[0]);
		return sizeInShorts;
	}

	/**
	 * Idle ones, then 0x55, the length, the payload, the XOR check and 0xFF, each byte least
	 * significant bit first with an even-parity bit, then idle ones.
	 */
	static void encode(byte[] payload, int samplesPerBit) {
		byte[] f = new byte[payload.length + 5];
		f[0] = 0x55;
		f[1] = (byte) (payload.length >> 8);
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		for (int i = 1; i < f.length - 2; i++)
			f[f.length - 2] ^= f[i];
		f[f.length - 1] = (byte) 0xFF;
		StringBuilder bits = new StringBuilder("1".repeat(100));
		for (byte b : f) {
			for (int i = 0; i < 8; i++)
				bits.append((b >> i) & 1);
			bits.append(Integer.bitCount(b & 0xFF) % 2);
		}
		bits.append("1".repeat(20));
		int level = AMPLITUDE;
		for (int i = 0; i < bits.length(); i++) {
			level = -level;
			for (int s = 0; s < samplesPerBit; s++) {
				if (s == samplesPerBit / 2 && bits.charAt(i) == '1')
					level = -level;
				line.add((short) level);
			}
		}
	}
}
