/*
 * Stand-in of the card reader device, which can't be had here. It reads the frames that the SDK
 * sends, over whichever line a host stand-in gives it, and answers each command in the layouts
 * that Controler, CMFSwiperController and DeviceParamterHelper read, with the request's ID plus
 * one. Its answers come from what the caller gives it: its serial number, model, versions and key
 * status, its clock, a TUSN and KSN, and the card at the prompt. It keeps the parameter block and
 * the EMV data of the transaction under way, and notes what it was sent.
 */
package com.mf.mpos.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInReader {
	static final Charset GBK = Charset.forName("GBK");

	/** Where the reader's frames go: the line that a host stand-in gives it. */
	public interface Line {
		void send(byte[] frame);
	}

	/** A card: swiped (track 2 and 3 digits, 'D' between the fields) or inserted (EMV data). */
	public static class Card {
		public final int type;
		final String track2, track3;
		/** Tag in hex, value. */
		public final Map<String, byte[]> emv = new LinkedHashMap<String, byte[]>();

		Card(int type, String track2, String track3) {
			this.type = type;
			this.track2 = track2;
			this.track3 = track3;
		}

		public static Card swiped(String track2, String track3) {
			return new Card(1, track2, track3);
		}

		/** Tags and values in hex, in pairs. */
		public static Card inserted(String... tagsAndValues) {
			Card c = new Card(2, null, "");
			for (int i = 0; i < tagsAndValues.length; i += 2)
				c.emv.put(tagsAndValues[i], unhex(tagsAndValues[i + 1]));
			return c;
		}

		public String track2() {
			return track2 != null ? track2 : hex(emv.get("57")).replaceAll("F+$", "");
		}

		public String pan() {
			return track2().split("D")[0];
		}

		public String expiry() {
			return track2().split("D")[1].substring(0, 4);
		}

		public String serviceCode() {
			return track2().split("D")[1].substring(4, 7);
		}
	}

	public volatile String sn = "", model = "", posVer = "", dataVer = "", customInfo = "";
	public volatile String tusn = "", ksn = "";
	public volatile byte keyStatus, deviceType;
	/** The card presented at the next prompt; with none, the prompt runs to its timeout. */
	public volatile Card card;
	public volatile boolean cancelAtPrompt;
	/** Reads that fail their check before the card is read. */
	public volatile int checkErrors;
	public final byte[] params = new byte[512];
	/** Reads of the parameter block are refused: status 1 and no data. */
	public volatile boolean paramsLocked;
	/** The characteristics of its BLE UART service (FFF0): it notifies on bleTx and is written on bleRx. */
	public volatile String bleTx = "FFF1", bleRx = "FFF2";
	/** The texts of the last card prompt: the message, then the PIN message. */
	public volatile String message, pinMessage;
	/** The commands received, in order. */
	public final List<Integer> commands = new CopyOnWriteArrayList<Integer>();
	/** The issuer's answer of the last online response: approved, then its TLV. */
	public volatile boolean issuerApproved;
	public volatile byte[] issuerData;
	public volatile Map<String, byte[]> issuerTags;

	public volatile Line line;
	final LinkedBlockingDeque<byte[]> requests = new LinkedBlockingDeque<byte[]>();
	final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	final Map<String, byte[]> session = new HashMap<String, byte[]>();
	final SecureRandom random = new SecureRandom();
	final byte[] trackKey = new byte[24];

	public StandInReader() {
		random.nextBytes(trackKey);
		Thread worker = new Thread(this::serve, "stand-in reader");
		worker.setDaemon(true);
		worker.start();
	}

	/** Bytes from the line; each whole frame whose check holds is queued. */
	public synchronized void feed(byte[] b, int off, int len) {
		pending.write(b, off, len);
		byte[] p = pending.toByteArray();
		int start = 0;
		while (true) {
			while (start + 1 < p.length && !(p[start] == 'M' && p[start + 1] == 'F'))
				start++;
			if (p.length - start < 4)
				break;
			int total = Integer.parseInt(hex(Arrays.copyOfRange(p, start + 2, start + 4))) + 6;
			if (p.length - start < total)
				break;
			byte[] f = Arrays.copyOfRange(p, start, start + total);
			if (f[total - 2] == 0x03 && lrc(f) == f[total - 1])
				requests.add(f);
			start += total;
		}
		pending.reset();
		pending.write(p, start, p.length - start);
	}

	static byte lrc(byte[] f) {
		byte x = 0;
		for (int i = 2; i < f.length - 1; i++)
			x ^= f[i];
		return x;
	}

	void serve() {
		while (true) {
			try {
				handle(requests.take());
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** A request's data, read in order. */
	static class In {
		final byte[] b;
		int i;

		In(byte[] b, int i) {
			this.b = b;
			this.i = i;
		}

		int u8() {
			return b[i++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		byte[] bytes(int n) {
			i += n;
			return Arrays.copyOfRange(b, i - n, i);
		}

		byte[] ll() {
			return bytes(Integer.parseInt(hex(bytes(2))));
		}
	}

	/** A reply's data. */
	static class Out extends ByteArrayOutputStream {
		Out put(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Out ll(byte[] b) {
			return put(unhex(String.format("%04d", b.length))).put(b);
		}

		Out ll(String s) {
			return ll(s.getBytes(GBK));
		}

		/** A ReadCardResult entry: tag, two-byte length, value. */
		Out tlv(int tag, byte[] v) {
			write(tag);
			write(v.length >> 8);
			write(v.length);
			return put(v);
		}

		Out tlv(int tag, String v) {
			return tlv(tag, v.getBytes(GBK));
		}
	}

	void handle(byte[] f) throws Exception {
		int cmd = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
		int id = f[7];
		commands.add(cmd);
		In in = new In(Arrays.copyOf(f, f.length - 2), 8);
		Out out = new Out();
		Integer cardType;
		switch (cmd) {
		case 0x1001: // reset
		case 0x3004: // end of EMV
			session.clear();
			break;
		case 0x1002:
			out.ll(sn).put(new byte[] {keyStatus, deviceType}).ll(posVer).ll(dataVer).ll(customInfo).ll(model);
			break;
		case 0x1003:
			out.put(unhex(now("yyyyMMddHHmmss")));
			break;
		case 0x2001: {
			int seconds = in.u8();
			in.bytes(7);
			message = new String(in.ll(), GBK);
			pinMessage = new String(in.ll(), GBK);
			if ((cardType = prompt(seconds)) == null)
				return;
			out.write(cardType);
			break;
		}
		case 0x2002:
			if (card == null || card.type != 1) {
				reply(cmd, id + 1, "05", out);
				return;
			}
			out.ll(card.pan());
			track(out, card.track2());
			track(out, card.track3);
			break;
		case 0x3001:
			if (card == null || card.type != 2) {
				out.write(0xFF); // fail
				break;
			}
			terminal(in.bytes(6), in.bytes(6), in.u8());
			out.write(3); // online
			break;
		case 0x3002:
			out.ll(emvData(in.ll()));
			break;
		case 0x3003:
			if (session.isEmpty()) { // no EMV session open: nothing to apply it to
				out.write(1);
				break;
			}
			issuerApproved = in.u8() == 1;
			issuerData = in.ll();
			issuerTags = parseTlv(issuerData);
			// the card accepts what the issuer approved with response code "00", if it gave one
			byte[] code = issuerTags.get("8A");
			out.write(issuerApproved && (code == null || "3030".equals(hex(code))) ? 0 : 1);
			break;
		case 0x4001:
			if (!readCard(in, id, out))
				return;
			break;
		case 0x4002: {
			String r = hex(randomBytes(4));
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			String sndata = hex(sha.digest((r + tusn).getBytes(GBK))).substring(0, 16);
			out.ll(new Out().tlv(1, tusn).tlv(2, r).tlv(3, sndata).toByteArray());
			break;
		}
		case 0x8002: {
			in.u8();
			int offset = in.u16();
			byte[] d = in.ll();
			boolean fits = offset + d.length <= params.length;
			if (fits)
				System.arraycopy(d, 0, params, offset, d.length);
			out.write(fits ? 0 : 1);
			break;
		}
		case 0x8003: {
			int offset = Math.min(in.u16(), params.length);
			int len = in.u16();
			if (paramsLocked) {
				out.write(1);
				out.ll(new byte[0]);
				break;
			}
			out.write(offset + len <= params.length ? 0 : 1);
			out.ll(Arrays.copyOfRange(params, offset, Math.min(offset + len, params.length)));
			break;
		}
		case 0x8005:
			if (card == null || card.type != 1) {
				out.write(1);
				break;
			}
			out.write(0);
			swiperData(out, in.bytes(4), card.track3);
			break;
		case 0x8006: {
			byte[] rnd = in.bytes(4);
			in.ll();
			byte[] tags = in.ll();
			if (card == null || card.type != 2) {
				reply(cmd, id + 1, "05", out);
				return;
			}
			swiperData(out, rnd, "");
			byte[] pansn = card.emv.get("5F34");
			out.ll(pansn == null ? new byte[0] : pansn).ll(emvData(tags));
			break;
		}
		case 0x8007:
			out.put(Arrays.copyOf(ksn.getBytes(GBK), 36));
			break;
		default:
			reply(cmd, id + 1, "05", out);
			return;
		}
		reply(cmd, id + 1, "00", out);
	}

	/**
	 * The card prompt: the code of what the reader saw, or null when the SDK sent something else
	 * before the prompt ended (that request is handled next).
	 */
	Integer prompt(int seconds) throws InterruptedException {
		if (checkErrors > 0) {
			checkErrors--;
			return 6;
		}
		if (cancelAtPrompt)
			return 0;
		if (card != null)
			return card.type;
		byte[] next = requests.poll(seconds, TimeUnit.SECONDS);
		if (next == null)
			return 5;
		requests.putFirst(next);
		return null;
	}

	boolean readCard(In in, int id, Out out) throws Exception {
		in.u8();
		int seconds = in.u8();
		in.u8();
		in.ll();
		in.ll();
		in.u8();
		byte[] amount = in.bytes(6), other = in.bytes(6);
		int transType = in.u8();
		byte[] tags = in.ll();
		Integer cardType = prompt(seconds);
		if (cardType == null)
			return false;
		reply(0x4001, id, "00", new Out().put(new byte[] {1})); // card seen
		Out tlv = new Out().tlv(1, new byte[] {(byte) (int) cardType});
		if (cardType == 1 || cardType == 2) {
			String t2 = card.track2();
			tlv.tlv(2, card.pan()).tlv(3, card.expiry()).tlv(4, card.serviceCode());
			tlv.tlv(5, new byte[] {(byte) t2.length()}).tlv(7, bcd(t2));
			if (card.track3.length() > 0)
				tlv.tlv(6, new byte[] {(byte) card.track3.length()}).tlv(8, bcd(card.track3));
			if (cardType == 2) {
				terminal(amount, other, transType);
				tlv.tlv(0x0B, emvData(tags));
				if (card.emv.containsKey("5F34"))
					tlv.tlv(0x0F, card.emv.get("5F34"));
			}
			tlv.tlv(0x10, ksn);
		}
		reply(0x4001, id, "00", new Out().put(new byte[] {2})); // card read
		out.ll(tlv.toByteArray());
		return true;
	}

	/** The fields of a CMFSwiperController read, 0x8005 and 0x8006 alike. */
	void swiperData(Out out, byte[] rnd, String track3) throws Exception {
		String t2 = card.track2();
		out.put(Arrays.copyOf(ksn.getBytes(GBK), 36));
		byte[] enc = encrypt(Arrays.copyOf(bcd(t2), 24));
		if (track3.length() > 0) {
			byte[] t3 = bcd(track3);
			enc = concat(enc, encrypt(Arrays.copyOf(t3, (t3.length + 7) / 8 * 8)));
		}
		out.ll(enc);
		out.put(new byte[] {0, (byte) t2.length(), (byte) track3.length()});
		out.put(rnd).ll(bcd(card.pan())).put(unhex(card.expiry())).put(card.serviceCode().getBytes(GBK));
		out.put(randomBytes(8)); // MAC key
	}

	byte[] encrypt(byte[] b) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(trackKey, "DESede"));
		return c.doFinal(b);
	}

	/** The terminal's tags of the transaction, from the request and the clock. */
	void terminal(byte[] amount, byte[] other, int transType) {
		session.put("9F02", amount);
		session.put("9F03", other);
		session.put("9C", new byte[] {(byte) transType});
		session.put("9A", unhex(now("yyMMdd")));
		session.put("9F21", unhex(now("HHmmss")));
		session.put("9F37", randomBytes(4));
	}

	/** BER-TLV of the asked tags (back to back) that the card or the terminal has. */
	byte[] emvData(byte[] tags) {
		Out out = new Out();
		for (int i = 0; i < tags.length;) {
			int start = i;
			i = tagEnd(tags, i);
			String tag = hex(Arrays.copyOfRange(tags, start, i));
			byte[] v = session.containsKey(tag) ? session.get(tag) : card == null ? null : card.emv.get(tag);
			if (v == null)
				continue;
			out.put(unhex(tag));
			if (v.length > 0x7F)
				out.write(0x81);
			out.write(v.length);
			out.put(v);
		}
		return out.toByteArray();
	}

	/** Where the BER tag that starts at i ends. */
	static int tagEnd(byte[] b, int i) {
		if ((b[i++] & 0x1F) == 0x1F)
			while ((b[i++] & 0x80) != 0)
				;
		return i;
	}

	/** Tags in hex and their values, from BER-TLV. */
	static Map<String, byte[]> parseTlv(byte[] b) {
		Map<String, byte[]> ret = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < b.length;) {
			int start = i;
			i = tagEnd(b, i);
			String tag = hex(Arrays.copyOfRange(b, start, i));
			int len = b[i++] & 0xFF;
			if (len == 0x81)
				len = b[i++] & 0xFF;
			ret.put(tag, Arrays.copyOfRange(b, i, i + len));
			i += len;
		}
		return ret;
	}

	/** A BCD count of digits, then the digits. */
	static void track(Out out, String digits) {
		out.put(unhex(String.format("%04d", digits.length()))).put(bcd(digits));
	}

	/** Sends a reply (or, with the request's own ID, a step) to the line. */
	void reply(int cmd, int id, String result, Out data) {
		byte[] d = data.toByteArray();
		int len = d.length + 12;
		byte[] f = new byte[len];
		f[0] = 'M';
		f[1] = 'F';
		System.arraycopy(unhex(String.format("%04d", len - 6)), 0, f, 2, 2);
		f[4] = (byte) (cmd >> 8);
		f[5] = (byte) cmd;
		f[7] = (byte) (id % 128);
		f[8] = (byte) result.charAt(0);
		f[9] = (byte) result.charAt(1);
		System.arraycopy(d, 0, f, 10, d.length);
		f[len - 2] = 0x03;
		f[len - 1] = lrc(f);
		line.send(f);
	}

	String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Digits packed two to a byte, an odd count padded with F. */
	public static byte[] bcd(String digits) {
		return unhex(digits.length() % 2 == 1 ? digits + "F" : digits);
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}
}
