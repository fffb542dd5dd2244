/*
 * Dialog click listener whose onClick does nothing, for buttons that need no action of their own.
 */
package com.calbevan.sdk;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    private AppKeyChecker checker;

    NoOpClickListener(final AppKeyChecker checker) {
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
