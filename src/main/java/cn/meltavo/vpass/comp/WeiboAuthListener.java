package cn.meltavo.vpass.comp;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import cn.meltavo.vpass.account.UserPrefs;

/**
 * Passes SDK callbacks to the owning helper: a() cancels, Bundle means success, d and e are
 * errors.
 */
final class WeiboAuthListener implements com.weibo.sdk.android.c {
	final WeiboAuthHelper owner;

	WeiboAuthListener(WeiboAuthHelper owner) {
		this.owner = owner;
	}

	@Override
	public final void a() {
		this.owner.onCancel();
	}

	@Override
	public final void a(Bundle values) {
		// Flushes WebView cookies from the login page to storage.
		CookieSyncManager.getInstance().sync();
		com.weibo.sdk.android.a_2 oauth = new com.weibo.sdk.android.a_2();
		this.owner.accessToken = values.getString("access_token");
		owner.expiresIn = values.getString("expires_in");

		oauth.c(owner.accessToken);
		oauth.b(owner.expiresIn);
		if (values.containsKey("refresh_token")) {
			oauth.a(values.getString("refresh_token"));
		}

		WeiboAuthHelper auth = owner;
		
		UserPrefs prefs = UserPrefs.getInstance(auth.activity);
		// Token and expiry are saved before validity is checked, so even a token that fails a()
		// stays in preferences.
		prefs.setToken(auth.accountType, owner.accessToken);
		prefs.setExpiresIn(auth.accountType, owner.expiresIn);

		owner.weiboClient.e = oauth;
		if (oauth.a()) {
			Log.d("Weibo-authorize",
					"Login Success! expires=" + oauth.d());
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
	public final void a(com.weibo.sdk.android.d e) {
		// Clears the saved token before reporting the error.
		UserPrefs.getInstance(owner.activity).setToken(owner.accountType, null);
		if (owner.getListener() != null) {
			owner.getListener().onError(e.getMessage());
		}
		e.printStackTrace();
	}

	@Override
	public final void a(com.weibo.sdk.android.e e) {
		owner.onWeiboException(e);
	}
}
