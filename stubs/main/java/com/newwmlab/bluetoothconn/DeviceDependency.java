/*
 * Stand-in of com.newwmlab.bluetoothconn.DeviceDependency, which can't be had: per-phone-model
 * quirks of the Bluetooth socket. It knows of no model that needs one, so every phone gets the
 * default socket.
 */
package com.newwmlab.bluetoothconn;

import android.os.Build;
import android.util.Log;

public class DeviceDependency {
	public static boolean shouldUseFixChannel() {
		return false;
	}

	public static boolean shouldUseSecure() {
		return false;
	}

	public static void Print() {
		Log.i("DeviceDependency", Build.MANUFACTURER + " " + Build.MODEL + ": no socket quirks known");
	}
}
