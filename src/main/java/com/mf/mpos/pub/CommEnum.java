package com.mf.mpos.pub;

/**
 * The SDK's enumerations. Where a constant travels as a byte, the byte is its code in the reply or
 * request.
 */
public class CommEnum {

	/**
	 * Indexed by the two result digits of a reply, so NOERROR ("00") comes first.
	 */
	public enum COMMRET {
		NOERROR("成功"),
		TIMEOUT("超时"),
		CANCEL("取消"),
		CONNDISCONNECT("连接断开"),
		CONNFAIL("连接失败"),
		OTHERERR("其他错误");

		private final String name;

		COMMRET(String name) {
			this.name = name;
		}

		public String toDisplayName() {
			return name;
		}
	}

	public enum CONNECTMODE {
		BLUETOOTH, AUDIO, BLE
	}

	public enum STARTEMVRESULT {
		SUCC, ACCEPT, REJECT, ONLINE, FAIL, FALLBACK
	}

	public enum POSSTATUS {
		DEFAULT, WORKKEYLOAD, MAINKEYLOAD, KEKLOAD
	}

	public enum TRANSTYPE {
		FUNC_SALE, FUNC_QPBOC, FUNC_EC_PURCHASE, FUNC_PREAUTH, FUNC_BALANCE, FUNC_EC_LOAD,
		FUNC_EC_LOAD_CASH, FUNC_EC_NOT_BIND_OUT, FUNC_EC_NOT_BIND_IN, FUNC_EC_VOID_LOAD_CASH,
		FUNC_PBOC_LOG, FUNC_LOAD_LOG, FUNC_EC_BALANCE, FUNC_INSTALMENT, FUNC_BONUS_ALLIANCE,
		FUNC_BONUS_IIS_SALE, FUNC_ALLIANCE_BALANCE
	}

	/**
	 * The card modes offered at the prompt: magnetic, contact and contactless together.
	 */
	public enum OPENCARDTYPE {
		COMBINED((byte) 0x07);

		private final byte code;

		OPENCARDTYPE(byte code) {
			this.code = code;
		}

		public byte toByte() {
			return code;
		}
	}

	/**
	 * What the reader saw at the prompt; the codes are those of ReadCardResult.cardType.
	 */
	public enum SWIPECARDTYPE {
		USERCACEL(0, "取消"),
		MAGCARD(1, "刷卡"),
		ICCARD(2, "插卡"),
		TIMEOVER(5, "超时"),
		CHECKERR(6, "读卡错误");

		private final int code;
		private final String name;

		SWIPECARDTYPE(int code, String name) {
			this.code = code;
			this.name = name;
		}

		/**
		 * Null for a code that is not listed.
		 */
		public static SWIPECARDTYPE fromByte(byte b) {
			for (SWIPECARDTYPE t : values()) {
				if (t.code == b)
					return t;
			}
			return null;
		}

		public String toDisplayName() {
			return name;
		}
	}

	public enum ECASHPERMIT {
		FORBIT((byte) 0);

		private final byte code;

		ECASHPERMIT(byte code) {
			this.code = code;
		}

		public byte toByte() {
			return code;
		}
	}

	public enum EMVEXECTYPE {
		FULL((byte) 1);

		private final byte code;

		EMVEXECTYPE(byte code) {
			this.code = code;
		}

		public byte toByte() {
			return code;
		}
	}

	public enum FORCEONLINE {
		YES((byte) 1);

		private final byte code;

		FORCEONLINE(byte code) {
			this.code = code;
		}

		public byte toByte() {
			return code;
		}
	}

	/**
	 * The card's answer to the issuer's response, by its code: 0 approved, 1 declined.
	 */
	public enum EMVDEALONLINERSP {
		SUCC, DECLINE
	}

	public enum READCARDTRACK {
		COMBINED_N((byte) 0x06);

		private final byte code;

		READCARDTRACK(byte code) {
			this.code = code;
		}

		public byte toByte() {
			return code;
		}
	}

	public enum PANMASK {
		NOMASK((byte) 0);

		private final byte code;

		PANMASK(byte code) {
			this.code = code;
		}

		public byte toByte() {
			return code;
		}
	}

	public enum UPDATESTATUS {
		UPDATING("升级中"),
		END("升级结束");

		private final String name;

		UPDATESTATUS(String name) {
			this.name = name;
		}

		public String toDisplayName() {
			return name;
		}
	}

	public enum UPDATERESCODE {
		SUCC("成功"),
		FAIL("失败");

		private final String name;

		UPDATERESCODE(String name) {
			this.name = name;
		}

		public String toDisplayName() {
			return name;
		}
	}
}
