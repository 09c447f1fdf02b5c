package com.mf.mpos.pub;

import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a connect address: entries separated by ';', each key=value, where an entry without '='
 * is the reader's MAC address or Bluetooth name. For example "00:11:22:33:44:55;type=1".
 */
public class ModelConnectInfo {
	/**
	 * When the chosen socket type fails, CommBluetooth tries the other types.
	 */
	public static boolean autoblueconnect = true;

	/**
	 * Keys keep the order of the address.
	 */
	public static Map<String, String> connectparse(String address) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (String item : address.split(";")) {
			item = item.trim();
			int eq = item.indexOf('=');
			if (eq < 0) {
				if (item.length() > 0)
					ret.put("mac", item);
			} else {
				ret.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
			}
		}
		return ret;
	}

	/**
	 * The option values that are numbers, in the order of the address.
	 */
	public static int[] AddressToValue(String address) {
		List<Integer> values = new ArrayList<Integer>();
		for (Map.Entry<String, String> e : connectparse(address).entrySet()) {
			try {
				if (!e.getKey().equals("mac"))
					values.add(Integer.parseInt(e.getValue()));
			} catch (NumberFormatException ex) {
			}
		}
		int[] ret = new int[values.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	public static String getModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
