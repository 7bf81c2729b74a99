/*
 * Static wrappers around android.util.Log, with one group per level. The two-argument form chooses
 * whether the message is logged by default, the three-argument form adds the thread flag, and the
 * four-argument form writes the message. When logging is disabled, a call returns 0 without
 * touching Log. Otherwise it returns Log's own result.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

public class OffersLog {

	/**
	 * Thread prefixing is off for every call that does not pass the flag itself.
	 */
	private static final boolean ENABLE_THREAD_LOGGING = false;
	
	/**
	 * The private constructor keeps this class from being instantiated, so it is used only through
	 * its static methods.
	 */
	private OffersLog() {}
	
	/**
	 * Always logs at info level, because it has no enabled switch.
	 */
	public static int publicAPI(String tag, String msg) {
		return Log.i(tag, msg);
	}

	public static int v(String tag, String msg) {
		// Verbose, debug, info and warning messages are dropped unless a caller passes enabled as
		// true.
		return v(tag, msg, false);
	}

	public static int v(String tag, String msg, boolean enabled) {
		return v(tag, msg, enabled, ENABLE_THREAD_LOGGING);
	}

	public static int v(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
		// Stays 0 when disabled, so callers get 0 instead of a byte count.
		int res = 0;
		if (enabled) {
			// With the thread flag set, "Thread[main,5,main] hello" is logged instead of "hello".
			res = Log.v(tag, (enableThreadLogging ? Thread.currentThread().toString() + " " : "") + msg);
		}
		return res;
	}

	public static int d(String tag, String msg) {
		return d(tag, msg, false);
	}

	public static int d(String tag, String msg, boolean enabled) {
		return d(tag, msg, enabled, ENABLE_THREAD_LOGGING);
	}

	public static int d(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
		int res = 0;
		if (enabled) {
			res = Log.d(tag, (enableThreadLogging ? Thread.currentThread().toString() + " " : "") + msg);
		}
		return res;
	}

	public static int i(String tag, String msg) {
		return i(tag, msg, false);
	}

	public static int i(String tag, String msg, boolean enabled) {
		return i(tag, msg, enabled, ENABLE_THREAD_LOGGING);
	}

	public static int i(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
		int res = 0;
		if (enabled) {
			res = Log.i(tag, (enableThreadLogging ? Thread.currentThread().toString() + " " : "") + msg);
		}
		return res;
	}

	public static int w(String tag, String msg) {
		return w(tag, msg, false);
	}

	public static int w(String tag, String msg, boolean enabled) {
		return w(tag, msg, enabled, ENABLE_THREAD_LOGGING);
	}

	public static int w(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
		int res = 0;
		if (enabled) {
			res = Log.w(tag, (enableThreadLogging ? Thread.currentThread().toString() + " " : "") + msg);
		}
		return res;
	}

	public static int e(String tag, String msg) {
		// Unlike the other levels, errors are logged by default.
		return e(tag, msg, true);
	}

	public static int e(String tag, String msg, boolean enabled) {
		return e(tag, msg, enabled, ENABLE_THREAD_LOGGING);
	}

	public static int e(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
		int res = 0;
		if (enabled) {
			res = Log.e(tag, (enableThreadLogging ? Thread.currentThread().toString() + " " : "") + msg);
		}
		return res;
	}
}
