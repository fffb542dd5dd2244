/*
 * onServiceConnected marks the checker as connected and asks the widget's verifyKey about the
 * checker's appId. It sets accessStatus to 3 on allow, 2 on deny and 4 on any exception, then
 * unbinds.
 */
package com.calbevan.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calbevan.widget.AppKeyServiceStub;

// Asks the bound widget service whether the app may be used and reports the result to the checker.
final class WidgetServiceConnection implements ServiceConnection {
    private AppKeyChecker checker;

    WidgetServiceConnection(final AppKeyChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        Logger.logInfo("AppKeySdk", "Connected");
        // This is set before the verification call, so CallbackGuarantee, after its five-second
        // wait, sees the service as connected even if verifyKey is still running or throws.
        this.checker.connected = true;
        try {
            this.checker.widgetApi = AppKeyServiceStub.asInterface(service);
            final boolean accessAllowed = this.checker.widgetApi.verifyKey(this.checker.appId);
            Logger.logInfo("AppKeySdk", "returned: " + accessAllowed);
            if (accessAllowed) {
                // The callback runs before accessStatus is updated, so code that reads
                // accessStatus from inside allow or dontAllow still sees the previous value.
                this.checker.accessCallback.allow();
                this.checker.accessStatus = 3;
                this.checker.trackFunnelStep(AKTracker.FunnelSteps.UNLOCKED);
            } else {
                this.checker.accessCallback.dontAllow(2);
                this.checker.accessStatus = 2;
            }
        } catch (final Exception e) {
            this.checker.logger.logError("Exception in .onServiceConnected", e);
            this.checker.accessCallback.dontAllow(4);
            this.checker.accessStatus = 4;
        }
        // Unbinding happens on every path, including after an exception, so the connection is
        // released after each check.
        try {
            this.checker.mContext.unbindService(this.checker.serviceConnector);
        } catch (final Exception e) {
            this.checker.logger.logError("Exception while unbinding", e);
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        Logger.logInfo("AppKeySdk", "Disconnected");
        this.checker.widgetApi = null;
    }
}
