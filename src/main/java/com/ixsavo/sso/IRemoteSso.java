package com.ixsavo.sso;

import android.os.IInterface;
import android.os.RemoteException;

/** The Sina app's single sign-on service: its signed-in token and user id. */
public interface IRemoteSso extends IInterface {
	/**
	 * Each call is a Binder transaction and throws RemoteException when the service's process has
	 * gone.
	 */
	String getToken() throws RemoteException;

	String getUserId() throws RemoteException;
}
