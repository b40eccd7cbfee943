package com.weibo.sdk.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.WeiboOauth;

import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Sina sign-in through the Sina app's single sign-on service when it is installed: the token it
 * holds signs the user in; without it the sign-in page opens in the WebView.
 */
public final class SsoBinding implements SsoAuth {
	/**
	 * Static, so a token read once is seen by every SsoBinding until it is replaced.
	 */
	static String ssoToken;
	static String ssoUid;

	final Activity context;
	final WeiboOauth helper;
	final WebView webView;
	final WeiboAuthListener callback;
	/**
	 * Hands this binding to the connection so the bound service's callback can reach it.
	 */
	private final RemoteServiceConnection connection = new RemoteServiceConnection(this);

	public SsoBinding(Activity context, WeiboOauth helper, WebView webView) {
		this.context = context;
		this.helper = helper;
		this.webView = webView;
		this.callback = helper.getAuthListener();
	}

	@Override
	public void authorize() {
		Intent service = new Intent("com.sina.weibo.remotessoservice");
		service.setPackage("com.sina.weibo");
		// bindService returns false when the Sina app or its service is absent; the sign-in page
		// then opens in the WebView.
		if (!context.bindService(service, connection, Context.BIND_AUTO_CREATE))
			helper.attachWebView(webView);
	}

	/** Signs in with the token the Sina app gave; false when it gave none. */
	boolean authorize(Context context, String scope, String[] permissions, WeiboAuthListener listener) {
		// Unbinds first, so the connection is released on both the token and the no-token path.
		this.context.unbindService(connection);
		// An empty token counts as none, and the caller falls back.
		if (ssoToken == null || ssoToken.length() == 0)
			return false;
		// A missing uid still signs in; only the stored Sina uid (slot 0) is left unset.
		if (ssoUid != null)
			UserPrefs.getInstance(context).setUid(0, ssoUid);
		Bundle values = new Bundle();
		values.putString("access_token", ssoToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
		return true;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
