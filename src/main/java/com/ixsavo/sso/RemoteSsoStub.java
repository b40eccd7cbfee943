/*
 * Binder server side for the "com.sina.sso.RemoteSSO" descriptor: subclasses supply getToken and
 * getUserId, and onTransact maps transaction codes 1 and 2 to them. asInterface turns any IBinder
 * into an IRemoteSso, either the local object or a RemoteSsoProxy.
 */
package com.ixsavo.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteSsoStub extends Binder implements IRemoteSso {
	 public RemoteSsoStub()
     {
         // Registering under the descriptor lets queryLocalInterface in asInterface find this
         // object when caller and service share a process.
         attachInterface(this, "com.sina.sso.RemoteSSO");
     }
	 /**
     * Cast an IBinder object into an IRemoteSSO interface,
     * generating a proxy if needed.
     */
    public static IRemoteSso  asInterface(IBinder obj) {
        if (obj == null)
            return null;

        final IInterface iin = obj.queryLocalInterface("com.sina.sso.RemoteSSO");
        // A binder from another process yields null here, so its calls go through the proxy
        // instead.
        if (iin == null || !(iin instanceof IRemoteSso))
            return new RemoteSsoProxy(obj);

        return (IRemoteSso) iin;
    }
	    
    @Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.sina.sso.RemoteSSO");
                    return true;
                }
                case 1:
                {
                    // The descriptor header sent by the caller is checked before any answer is
                    // written.
                    data.enforceInterface("com.sina.sso.RemoteSSO");
                    String token = getToken();
                    // The status is written before the string, so the reader must read the status
                    // first and then the value.
                    reply.writeNoException();
                    reply.writeString(token);
                    return true;
                }
                case 2:
                {
                    data.enforceInterface("com.sina.sso.RemoteSSO");
                    String uid = getUserId();
                    reply.writeNoException();
                    reply.writeString(uid);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
}
