package jp.synotia.sdk.internal.util;

import android.util.Log;

/**
 * The SDK's log, under one tag. Debug lines are written only while debug logging is on for the tag
 * (setprop log.tag.NoahSDK DEBUG), unless a boolean form passes true.
 */
public class Logger {
	public static final String TAG = "NoahSDK";

	public static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void error(String message, Throwable cause) {
		Log.e(TAG, String.valueOf(message), cause);
	}

	public static void debug(String message) {
		debug(false, message);
	}

	public static void debug(boolean force, String message) {
		if (force || isDebugEnabled()) {
			Log.d(TAG, message);
		}
	}

	public static void log(boolean force, String message) {
		if (force || isDebugEnabled()) {
			Log.i(TAG, message);
		}
	}
}
