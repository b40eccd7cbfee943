package com.ixsavo.sso;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Client side of IRemoteSso over Binder: transaction 1 reads the token, 2 the user id. */
final class RemoteSsoProxy implements IRemoteSso {
	private final IBinder remote;

	RemoteSsoProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	private String call(int code) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The service checks this descriptor before it reads the call, so it must match the
			// one the service declares.
			data.writeInterfaceToken("com.sina.sso.RemoteSSO");
			remote.transact(code, data, reply, 0);
			// Rethrows any exception the service wrote in place of a result, so it must come
			// before readString.
			reply.readException();
			return reply.readString();
		} finally {
			// Both parcels go back to the pool even when transact or readException throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public String getToken() throws RemoteException {
		return call(1);
	}

	@Override
	public String getUserId() throws RemoteException {
		return call(2);
	}
}
