/*
 * Each level checks Constants.ISDEBUG when called and, if it holds, passes the message to
 * android.util.Log under the fixed YQPay tag.
 */
package com.norrovan.yqpay.util;

import android.util.Log;

import com.norrovan.yqpay.Constants;

/**
 * The SDK's log, written only while Constants.ISDEBUG is set.
 */
public class LOG {

	private static final String TAG = "YQPay";

	public static void logD(String msg) {
		if (Constants.ISDEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void logE(String msg) {
		if (Constants.ISDEBUG) {
			Log.e(TAG, msg);
		}
	}

	public static void logI(String msg) {
		if (Constants.ISDEBUG) {
			Log.i(TAG, msg);
		}
	}
}
