/*
 * Static helpers write to the Android log under tag NanoGA; errors always, debug lines only when
 * NanoGATracker.debugLogging is set.
 */
package com.calbevan.sdk;

import android.util.Log;

final class NanoDebugLog {
 
	private NanoDebugLog() { 
		// all static
	}
 
	public static void logError(String message, Exception ex) {
		Log.e("NanoGA", message, ex);
	}
 
	public static void logDebug(String message) {
		if (NanoGATracker.debugLogging)
			Log.d("NanoGA", message);
	}
}
