/*
 * Maps signed status bytes from the device to CommEnum values, and maps a transaction type to the
 * one-byte code placed in a card-read request. ReadCardParam.setMessageSend calls
 * get_emv_trans_type while it builds that request. Each converter falls back to a fixed value for
 * codes it does not list.
 */
package com.mf.mpos.pub;

public class UpayPub {
    
    public static CommEnum.STARTEMVRESULT convertStartEmvResult(byte result){
		switch(result){
		  case 0: return CommEnum.STARTEMVRESULT.SUCC;
		  case 1: return CommEnum.STARTEMVRESULT.ACCEPT;
		  case 2: return CommEnum.STARTEMVRESULT.REJECT;
		  case 3: return CommEnum.STARTEMVRESULT.ONLINE;
		  case -1: return CommEnum.STARTEMVRESULT.FAIL;
		  case -2: return CommEnum.STARTEMVRESULT.FALLBACK;
		}
		// Any code not listed above, for example 4 or -3, falls back to REJECT.
		return CommEnum.STARTEMVRESULT.REJECT;
    }
    
    public static CommEnum.POSSTATUS convertPosStatus(byte status){
		switch(status){
		  case -1: return CommEnum.POSSTATUS.DEFAULT;
		  case 0: return CommEnum.POSSTATUS.WORKKEYLOAD;
		  case 1: return CommEnum.POSSTATUS.MAINKEYLOAD;
		  case 2: return CommEnum.POSSTATUS.KEKLOAD;
		}
		// Unlisted codes, for example 5, map to DEFAULT, the same as -1.
		return CommEnum.POSSTATUS.DEFAULT;
    }
    
    public static byte get_emv_trans_type(CommEnum.TRANSTYPE eTransType){
		byte ret;
		switch(eTransType){
		// Types grouped under one case share a code, so the byte alone cannot tell them apart.
		case FUNC_SALE:
		case FUNC_QPBOC:
		case FUNC_EC_PURCHASE:
			ret = 0x00; break;
		case FUNC_PREAUTH: ret = 0x03; break;
		case FUNC_BALANCE: ret = 0x31; break;
		case FUNC_EC_LOAD: ret = 0x60; break;
		case FUNC_EC_LOAD_CASH: ret = 0x63; break;
		case FUNC_EC_NOT_BIND_OUT:
		case FUNC_EC_NOT_BIND_IN: ret = 0x62; break;
		case FUNC_EC_VOID_LOAD_CASH: ret = 0x17; break;
		case FUNC_PBOC_LOG: ret = 0x0A; break;
		case FUNC_LOAD_LOG: ret = 0x0B; break;
		case FUNC_EC_BALANCE: ret = 0x67; break;
		case FUNC_INSTALMENT:
		case FUNC_BONUS_ALLIANCE:
		case FUNC_BONUS_IIS_SALE:
			ret = 0x00;
				break;
		case FUNC_ALLIANCE_BALANCE:
			ret = 0x31;
			break;
		// Transaction types without a case here are sent as 0x99.
		default: ret = (byte)0x99; break;
		}
		return ret;
    }
}
