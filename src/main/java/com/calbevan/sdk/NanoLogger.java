/*
 * Error messages go to Android's error log under tag NanoGA, and debug messages only while
 * NanoGATracker.debugLogging is true.
 */
package com.calbevan.sdk;

import android.util.Log;

public class NanoLogger {

	public String tag = null;
	public String detail = null;
	public String[] paths = null;
	public String[] keys = null;
	private NanoGATracker tracker;

	/**
	 * Both constructors are private, so outside code can only use the static methods.
	 */
	private NanoLogger() {
	}

	private NanoLogger(NanoGATracker tracker) {
		this.tag = null;
		this.detail = null;
		this.paths = null;
		this.keys = null;
	}

	public static void logError(String message, Exception ex) {
		Log.e("NanoGA", message, ex);
	}

	public static void logDebug(String message) {
		if (NanoGATracker.debugLogging) {
			Log.d("NanoGA", message);
		}
	}
}
