package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Date;

/**
 * Sends marketing-funnel steps to Google Analytics through NanoGATracker. Per-step flags in
 * "appkey_prefs" make sure each step is sent at most once per install.
 */
final class AKTracker {
	static boolean debugLogging = false;
	private static final String TRACKING_ID = "UA-00000000-0";
	private static final String SDK_NAME = "AppKeySdk";
	private static final String SDK_PACKAGE = "com.calbevan.sdk";
	private static final String PROTOCOL_VERSION = "6";
	private static final String SDK_SOURCE = "sdk";
	private static final String PREFS_NAME = "appkey_prefs";
	private static String TAG = "AppKeySdk";
	NanoGATracker gaTracker;
	boolean analyticsEnabled;
	private Logger logger;
	private Context mContext;

	// The appId is passed in with each event value
	String appId;

	public AKTracker(final Context context, final String appId, final boolean analyticsEnabled, final boolean logging) {
		mContext = context;
		// debugLogging is static, so creating a tracker changes the flag for every instance.
		debugLogging = logging;
		this.appId = appId;
		this.analyticsEnabled = analyticsEnabled;
		logger = new Logger(this);
		gaTracker = new NanoGATracker(context, TRACKING_ID, SDK_NAME, SDK_PACKAGE, PROTOCOL_VERSION, PREFS_NAME, debugLogging);
		// The appId becomes the campaign source (cs) and "sdk" the medium (cm). setCampaign
		// ignores the name argument.
		gaTracker.setCampaign(null, appId, SDK_SOURCE);
	}

	private int getPrefInt(final String key, int defaultValue) {
		final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, 0);
	}

	private long getPrefLong(final String key, long defaultValue) {
		final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(key, defaultValue);
	}

	public static void setDebugLogging(final boolean debugloggingFlag) {
		debugLogging = debugloggingFlag;
	}

	private boolean isAppKeyInstalled() {
		boolean installed = false;
		try {
			// If the "com.calbevan.widget" package is present, the user counts as a prior user.
			mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);
			installed = true;
		} catch (final PackageManager.NameNotFoundException e) {
			// Do nothing - keep installed as false
		} catch (final Exception e) {
			logger.logError("Exception checking for AppKey package", e);
		}
		return installed;
	}

	private boolean getPrefBoolean(final String key, final boolean defaultValue) {
		final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, false);
	}

	private void putPrefInt(final String key, final int value) {
		SharedPreferences.Editor editor;
		final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void putPrefLong(final String key, final long value) {
		SharedPreferences.Editor editor;
		final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	private void putPrefBoolean(final String key, final boolean value) {
		SharedPreferences.Editor editor;
		final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putBoolean(key, true);
		editor.commit();
	}

	// Tracks the step in the marketing funnel in a normalized way
	public final void track(final FunnelSteps funnelStep) {
		Logger.logInfo(TAG, "step=" + funnelStep.name());
		try {
			final SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// TRACKUSER values: 0 = not yet classified, 1 = new user, 2 = user who already had the
			// widget.
			int trackuser = settings.getInt("TRACKUSER", 0);
			boolean newUserEventFired = false;
			// Users are classified only once, on the first NEWUSER step. Any other step sent
			// before that is dropped, because trackuser is still 0.
			if (trackuser == 0 && funnelStep == FunnelSteps.NEWUSER) {
				// Users who already have the AppKey widget are reported once as prior users
				if (isAppKeyInstalled()) {
					putPrefInt("TRACKUSER", 2);
					trackuser = 2;
					// Lets this one NEWUSER event through for a prior user. Later calls see
					// TRACKUSER 2 and send nothing.
					newUserEventFired = true;
				} else {
					putPrefInt("TRACKUSER", 1);
					trackuser = 1;
					// Time in milliseconds since 1970 (unixtime)
					final long nowTime = new Date().getTime();
					final SharedPreferences.Editor editor;
					editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
					// Start time for the timing hits sent by later steps.
					editor.putLong("NEWUSER_TIME", nowTime);
					editor.commit();
				}
			}
			
			// New users are tracked on every step; prior users only get their first event
			if (trackuser == 1 || newUserEventFired) {
				// Track every event exactly once
				final String localPreferenceKey = funnelStep.toString();
				final SharedPreferences settings2 = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// The flag key is the step name, e.g. "AWARE". A prior user's single event is
				// recorded under "NEWUSER".
				final boolean hasLocallyTrackedEvent = settings2.getBoolean(localPreferenceKey, false);
				if (hasLocallyTrackedEvent == false) {
					Logger.logInfo(TAG, "Sending appview to GA");

					// The screen name is the funnel step, the appId goes into the custom dimensions
					final PromoTextBuilder appView = new PromoTextBuilder(gaTracker);
					// Prior users are reported as PRIORUSER instead of NEWUSER.
					appView.cacheKey = newUserEventFired ? FunnelSteps.PRIORUSER.name() : funnelStep.name();
					appView.headers = new String[] {appId};
					gaTracker.sendAppView(appView);

					// Remember that the event was sent
					final String prefKey = funnelStep.toString();
					final SharedPreferences.Editor editor;
					editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
					// The flag is written once the send has started, not once it has succeeded, so
					// a failed hit is not sent again.
					editor.putBoolean(prefKey, true);
					editor.commit();

					// Do timing
					if (funnelStep != FunnelSteps.NEWUSER) {
						// Time in milliseconds since 1970 (unixtime)
						final long newUserTime = getPrefLong("NEWUSER_TIME", 0);
						final long nowTime = new Date().getTime();
						final long msTaken = nowTime - newUserTime;
						// Only durations from 2 ms up to just under one hour (3,600,000 ms) are
						// reported. For example, AWARE 90,000 ms after NEWUSER sends utt=90000. A
						// missing NEWUSER_TIME reads as 0, which makes msTaken the whole epoch
						// time; this range drops it.
						if (msTaken > 1 && msTaken < 3600000) {
							final ResponseData appTimer = new ResponseData(gaTracker);
							appTimer.label = funnelStep.name();
							appTimer.contentType = String.valueOf(msTaken);
							appTimer.urls = new String[] {appId};
							gaTracker.sendTiming(appTimer);
						}
					}

				}
			}
		} catch (final Exception e) {
			// Catch-all: tracking errors are only logged
			logger.logError("Exception sending event", e);
		}
	}

	// Define the different type of funnel steps in the marketing funnel
	public enum FunnelSteps {
		NEWUSER, AWARE, INTERESTED, INSTALLED, UNLOCKED, PRIORUSER  // This is the not-firstUser case
	}

}
