/*
 * ServiceConnection for SsoBinding: on connect it copies the token and uid from the remote SSO
 * service into SsoBinding's static fields, then tries owner.authorize. A failed remote call, a
 * false result from authorize or a lost connection each fall back to the helper's web view.
 */
package com.weibo.sdk.android.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixsavo.sso.IRemoteSso;
import com.ixsavo.sso.RemoteSsoStub;

final class RemoteServiceConnection implements ServiceConnection {
	final SsoBinding owner;

	RemoteServiceConnection(SsoBinding ssoBinding) {
		owner = ssoBinding;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder boundService) {
		IRemoteSso sso = RemoteSsoStub.asInterface(boundService);
		try {
			SsoBinding.ssoToken = sso.getToken();
			SsoBinding.ssoUid = sso.getUserId();
			// A false return from authorize also sends the login to the web view.
			if (!owner.authorize(owner.context, owner.helper.getAuthorizeUrl(), new String[0], owner.callback))
				owner.helper.attachWebView(owner.webView);
		} catch (RemoteException e) {
			// A failed remote call is logged, and the helper flow starts instead.
			e.printStackTrace();
			owner.helper.attachWebView(owner.webView);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		owner.helper.attachWebView(owner.webView);
	}
}
