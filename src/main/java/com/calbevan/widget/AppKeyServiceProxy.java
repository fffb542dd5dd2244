/*
 * Client side of the key-checking Binder call: verifyKey packs the interface token and key, sends
 * them through the wrapped IBinder, then reads an exception status and an int flag.
 */
package com.calbevan.widget;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AppKeyServiceProxy implements AppKeyService {
	private IBinder binder;

	AppKeyServiceProxy(IBinder binder) {
		this.binder = binder;
	}
	
	private static String getInterfaceDescriptor() {
		return "com.calbevan.widget.IAppKeyService";
	}

	@Override
	public final IBinder asBinder() {
		return this.binder;
	}

	@Override
	public final boolean verifyKey(String key) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		boolean _result;
		try {
			// The token must equal the stub's DESCRIPTOR, or enforceInterface on the receiving
			// side rejects the call.
			data.writeInterfaceToken(getInterfaceDescriptor());
			data.writeString(key);
			// The code must match the stub's verifyKey case.
			this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			_result = reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}
		return _result;
	}

}
