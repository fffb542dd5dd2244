/*
 * After a check, the dontAllow reason equals the checker's accessStatus, as the tests assert.
 */
package com.calbevan.sdk;

/**
 * Receives the answer of AppKeyChecker.checkAccess. Reasons for dontAllow: 0 = AppKey not
 * installed, 1 = its service not running, 2 = denied by AppKey, 4 = error or no connection.
 */
public interface AppKeyCheckerCallback {
    void allow();

    void dontAllow(int reason);
}
