package com.mf.mpos.audio;

import android.os.Environment;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File and text helpers of the audio channel.
 */
public class MfAudioMisc {
	private static final String LOG_TAG = "mf.audio.misc";

	/**
	 * Text ending at the first zero byte.
	 */
	public static String BytesToStrByJni(byte[] b) {
		return Misc.BytesToStr(b, 0, b.length);
	}

	/**
	 * name in the folder dir of the external storage, which is made when missing.
	 */
	public static String getSDPath(String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		return new File(folder, name).getPath();
	}

	public static String get_date_time(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Writes 16-bit mono PCM, low byte first, as a WAV file.
	 */
	public static void saveWaveFile(String path, byte[] pcm, int sampleRate) {
		byte[] header = new byte[44];
		System.arraycopy("RIFF".getBytes(), 0, header, 0, 4);
		putInt(header, 4, 36 + pcm.length, 4);
		System.arraycopy("WAVEfmt ".getBytes(), 0, header, 8, 8);
		putInt(header, 16, 16, 4);
		putInt(header, 20, 1, 2); // PCM
		putInt(header, 22, 1, 2); // mono
		putInt(header, 24, sampleRate, 4);
		putInt(header, 28, sampleRate * 2, 4);
		putInt(header, 32, 2, 2);
		putInt(header, 34, 16, 2);
		System.arraycopy("data".getBytes(), 0, header, 36, 4);
		putInt(header, 40, pcm.length, 4);
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(header);
			out.write(pcm);
			out.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "saveWaveFile " + path + " " + e.getMessage());
		}
	}

	/**
	 * Little-endian, as WAV wants.
	 */
	static void putInt(byte[] b, int offset, int value, int len) {
		for (int i = 0; i < len; i++) {
			b[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
