package com.mf.mpos.pub;

import com.mf.mpos.util.Misc;

import java.util.Arrays;

/**
 * One EMV tag and its value, as Misc.unPackTlv splits them.
 */
public class EmvTlvData {
	public byte[] tag;
	public byte[] data;

	public EmvTlvData(byte[] tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	public boolean isTag(byte[] t) {
		return Arrays.equals(tag, t);
	}

	/**
	 * The value as hex text.
	 */
	public String datahex2asc() {
		return Misc.hex2asc(data);
	}

	/**
	 * With removef, the 'F' padding of BCD digits (as in track 2 equivalent data) is dropped.
	 */
	public String datahex2asc(boolean removef) {
		String s = datahex2asc();
		return removef ? Misc.removef(s) : s;
	}

	/**
	 * The value as text, for the labels and names.
	 */
	public String data2asc() {
		return Misc.BytesToStr(data, 0, data.length);
	}
}
