package com.mf.mpos.pub.result;

/**
 * The tracks are BCD digits as text, with 'D' as the field separator.
 */
public class ReadMagcardResult extends CommResult {
	public String sPan;
	public String sTrack2;
	public String sTrack3;
}
