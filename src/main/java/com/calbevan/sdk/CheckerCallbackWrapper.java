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
    private final String message;

    CheckerCallbackWrapper(final AppKeyChecker checker, final Activity activity, final String message) {
        this.checker = checker;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void allow() {
        // Nothing to do when access is granted
    }

    @Override
    public final void dontAllow(final int reason) {
        // Every denial reason goes to promptOnUiThread along with the message given at
        // construction. allow() does nothing.
        checker.promptOnUiThread(activity, reason, this.message);
    }
}
