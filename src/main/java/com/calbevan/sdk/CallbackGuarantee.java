package com.calbevan.sdk;

// Denies access if the widget service has not connected within five seconds.
final class CallbackGuarantee implements Runnable {
    private AppKeyChecker checker;

    CallbackGuarantee(final AppKeyChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void run() {
        Logger.logDebug("Waiting for Callback");
        try {
            // Blocks this thread for five seconds. An interrupt ends the wait early, and the check
            // below still runs.
            Thread.sleep(5000);
        } catch (final InterruptedException e) {
            checker.logger.logError("Exception waiting for CallbackGuarantee", e);
        }
        // If the flag is still false after the wait, access is denied with reason 4. Reason 4 is
        // also the code used when the service call fails.
        if (!checker.connected) {
            // The service never connected, so call dontAllow
            checker.accessCallback.dontAllow(4);
            checker.accessStatus = 4;
        }
        Logger.logDebug("Done waiting for callback. Connected " + checker.connected);
    }
}
