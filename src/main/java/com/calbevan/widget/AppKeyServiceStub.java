/*
 * Server side of the key-checking Binder call; a subclass supplies verifyKey. onTransact reads the
 * token and key in the order the proxy writes them, calls verifyKey, and replies with a status and
 * a 1 or 0; asInterface returns the local object within one process and wraps remote binders in a
 * proxy.
 */
package com.calbevan.widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AppKeyServiceStub extends Binder implements
		AppKeyService {

	private static final String DESCRIPTOR = "com.calbevan.widget.IAppKeyService";
	private static int sequence = 1;
	
	public AppKeyServiceStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an com.calbevan.widget.IAppKeyService
	 * AppKeyService, generating a proxy if needed.
	 */
	public static AppKeyService asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		// Non-null only when obj is a local stub whose constructor called attachInterface with
		// this descriptor.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof AppKeyService))) {
			return ((AppKeyService) iin);
		}
		return new AppKeyServiceProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case FIRST_CALL_TRANSACTION: { // verifyKey
			data.enforceInterface(DESCRIPTOR);
			String _arg0 = data.readString();
			boolean _result = this.verifyKey(_arg0);
			reply.writeNoException();
			reply.writeInt((_result ? 1 : 0));
			return true;
		}
		default:
			break;
		}
		return super.onTransact(code, data, reply, flags);
	}

}
