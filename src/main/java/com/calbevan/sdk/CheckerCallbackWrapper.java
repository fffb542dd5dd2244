package com.calbevan.sdk;

import android.app.Activity;

/**
 Internal callback that intercepts a denial so the user can be prompted.
 */

final class CheckerCallbackWrapper implements AppKeyCheckerCallback {
    /**
     * Forwards denials to the checker so it can show a prompt.
     */
    private AppKeyChecker checker;
    private final Activity activity;
    private final String feature;

    CheckerCallbackWrapper(final AppKeyChecker checker, final Activity activity, final String feature) {
        this.checker = checker;
        this.activity = activity;
        this.feature = feature;
    }

    @Override
    public final void allow() {
        // Nothing to do when access is granted
    }

    @Override
    public final void dontAllow(final int reason) {
        // Every denial reason goes to promptOnUiThread along with the feature given at
        // construction. allow() does nothing.
        checker.promptOnUiThread(activity, reason, this.feature);
    }
}
