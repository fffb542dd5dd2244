package com.calbevan.sdk;

import android.app.Activity;

/**
 * Bundles the arguments for AppKeyChecker.showPrompt, so the call can run later as a Runnable.
 */
final class AccessCheckRunnable implements Runnable {
    private AppKeyChecker checker;
    private final Activity activity;
    private final int reason;
    private final String feature;

    AccessCheckRunnable(final AppKeyChecker checker, final Activity activity, final int reason, final String feature) {
        this.checker = checker;
        this.activity = activity;
        this.reason = reason;
        this.feature = feature;
    }

    @Override
    public final void run() {
        this.checker.showPrompt(this.activity, this.reason, this.feature);
    }
}
