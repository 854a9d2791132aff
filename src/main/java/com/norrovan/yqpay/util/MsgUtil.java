package com.norrovan.yqpay.util;

import android.util.Log;

import com.norrovan.yqpay.Constants;

public class MsgUtil {

	/**
	 * Writes a debug line under the given tag while Constants.ISDEBUG is set.
	 */
	public static void showDebugLog(String tag, String msg) {
		if (Constants.ISDEBUG) {
			Log.d(tag, msg);
		}
	}
}
