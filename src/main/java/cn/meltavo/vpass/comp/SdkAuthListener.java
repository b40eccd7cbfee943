/*
 * Stores the SDK's authorization result on a WeiboAuthHelper and reports it through the helper's
 * WeiboAuthCallback. onComplete copies the token and expiry into the helper, preferences and the
 * SDK client. It then calls onComplete or onError depending on whether the session is valid.
 */
package cn.meltavo.vpass.comp;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import cn.meltavo.vpass.account.UserPrefs;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

/**
 * Passes SDK callbacks to the owning helper: onCancel cancels, onComplete carries the token, and the
 * two error calls report failures.
 */
final class SdkAuthListener implements WeiboAuthListener {
	final WeiboAuthHelper owner;

	SdkAuthListener(WeiboAuthHelper owner) {
		this.owner = owner;
	}

	@Override
	public final void onCancel() {
		this.owner.onCancel();
	}

	@Override
	public final void onComplete(Bundle values) {
		// Cookies from the sign-in web page are flushed to storage first.
		CookieSyncManager.getInstance().sync();
		Oauth2AccessToken oauth = new Oauth2AccessToken();
		this.owner.accessToken = values.getString("access_token");
		owner.expiresIn = values.getString("expires_in");

		oauth.setToken(owner.accessToken);
		oauth.setExpiresIn(owner.expiresIn);
		// A refresh token is set only when the reply carries one.
		if (values.containsKey("refresh_token")) {
			oauth.setRefreshToken(values.getString("refresh_token"));
		}

		WeiboAuthHelper auth = owner;
		
		UserPrefs prefs = UserPrefs.getInstance(auth.activity);
		// Token and expiry are saved before validity is checked, so even a token that is not valid
		// stays in preferences.
		prefs.setToken(auth.accountType, owner.accessToken);
		prefs.setExpiresIn(auth.accountType, owner.expiresIn);

		// The client's token is replaced even when the validity check below fails.
		owner.weiboClient.accessToken = oauth;
		if (oauth.isSessionValid()) {
			Log.d("Weibo-authorize",
					"Login Success! expires=" + oauth.getExpiresTime());
			if (owner.getListener() != null) {
				owner.getListener().onComplete();
			}
		} else {
			Log.d("Weibo-authorize", "Failed to receive access token");
			if (owner.getListener() != null) {
				owner.getListener().onError("Failed to receive access token.");
			}

		}
	}

	@Override
	public final void onError(WeiboDialogError e) {
		// A dialog error clears the saved token but leaves the stored expiry.
		UserPrefs.getInstance(owner.activity).setToken(owner.accountType, null);
		if (owner.getListener() != null) {
			owner.getListener().onError(e.getMessage());
		}
		e.printStackTrace();
	}

	@Override
	public final void onWeiboException(WeiboException e) {
		owner.onWeiboException(e);
	}
}
