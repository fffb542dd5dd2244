/*
 * Binder interface whose one remote call checks a key string.
 */
package com.calbevan.widget;

import android.os.IInterface;
import android.os.RemoteException;

public interface AppKeyService extends IInterface {
	boolean verifyKey(String key) throws RemoteException;
}
