/*
 * Dialog button listener that starts a stored Intent from the stored activity, then records the
 * INTERESTED funnel step through the checker.
 */
package com.calbevan.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

final class IntentLauncherListener implements DialogInterface.OnClickListener {
    private AppKeyChecker checker;
    private final String intentDescription;
    private final Activity activity;
    private final Intent intent;

    IntentLauncherListener(final AppKeyChecker checker, final String intentDescription, final Activity activity, final Intent intent) {
        this.checker = checker;
        this.intentDescription = intentDescription;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        try {
            Logger.logInfo("AppKeySdk", "Launching intent - " + this.intentDescription);
            this.activity.startActivity(this.intent);
        } catch (final ActivityNotFoundException e) {
            Log.e("AppKeySdk", "startActivity failed for Intent: " + this.intent.toString());
        }
        // This runs after the try block, so INTERESTED is tracked even when no activity could
        // handle the intent and only the error line was logged.
        this.checker.trackFunnelStep(AKTracker.FunnelSteps.INTERESTED);
    }
}
