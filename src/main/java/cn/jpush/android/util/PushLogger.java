/*
 * Writes bare log lines under one tag, each naming only the class, method and line of the code
 * that called the logging method, found by taking a fresh stack trace.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * Logs one line at a level, naming the place it was called from.
 */
public final class PushLogger {
	private static final String TAG = "PushLogger";

	private PushLogger() {
	}

	public static void verbose() {
		Log.v(TAG, where());
	}

	public static void debug() {
		Log.d(TAG, where());
	}

	public static void info() {
		Log.i(TAG, where());
	}

	public static void warn() {
		Log.w(TAG, where());
	}

	public static void error() {
		Log.e(TAG, where());
	}

	public static void logException() {
		Log.e(TAG, "exception at " + where());
	}

	public static void logIoException() {
		Log.w(TAG, "I/O exception at " + where());
	}

	public static void logDownloadException() {
		Log.e(TAG, "download exception at " + where());
	}

	// [0] is where(), [1] the logging method, [2] its caller
	private static String where() {
		// The index holds only while each public method calls where() directly; routing it through
		// one more helper would report that helper instead of the real caller.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName() + ":"
				+ caller.getLineNumber();
	}
}
