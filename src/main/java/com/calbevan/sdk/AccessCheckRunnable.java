package com.calbevan.sdk;

import android.app.Activity;

/**
 * Bundles the arguments for AppKeyChecker.access$1300, so the call can run later as a Runnable.
 */
final class AccessCheckRunnable implements Runnable {
    private AppKeyChecker checker;
    private final Activity activity;
    private final int reason;
    private final String message;

    AccessCheckRunnable(final AppKeyChecker checker, final Activity activity, final int reason, final String message) {
        this.checker = checker;
        this.activity = activity;
        this.reason = reason;
        this.message = message;
    }

    @Override
    public final void run() {
        AppKeyChecker.access$1300(this.checker, this.activity, this.reason, this.message);
    }
}
