/*
 * Wraps android.util.Log behind a static debug switch. An instance bound to one tracker also turns
 * logged errors into exception hits.
 */
package com.calbevan.sdk;

import android.util.Log;

/**
 * Logging for the SDK. Info and debug lines show only while AKTracker.debugLogging is true;
 * errors are always logged, and sent as exception hits while the tracker's analytics is on.
 */
final class Logger {
	private static final String TAG = "AppKeySdk";
	private final AKTracker tracker;

	Logger(AKTracker tracker) {
		this.tracker = tracker;
	}

	static void logInfo(String tag, String message) {
		if (AKTracker.debugLogging) {
			Log.i(tag, message);
		}
	}

	static void logDebug(String message) {
		if (AKTracker.debugLogging) {
			Log.d(TAG, message);
		}
	}

	void log(String tag, String message) {
		logInfo(tag, message);
	}

	void logError(String message, Exception e) {
		Log.e(TAG, message, e);
		if (tracker.analyticsEnabled) {
			ErrorInfo errorInfo = new ErrorInfo(tracker.gaTracker);
			errorInfo.error = e;
			// The app id goes out as the first custom dimension, so an exception hit ends with cd1
			// set to that id.
			errorInfo.headers = new String[] {tracker.appId};
			tracker.gaTracker.sendException(errorInfo);
		}
	}
}
