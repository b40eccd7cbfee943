package com.weibo.sdk.android;

import android.os.Bundle;

/** Stand-in for the Sina Weibo SDK's authorization listener. */
public interface WeiboAuthListener {
	/** Cancelled. */
	void onCancel();

	/** Authorized, with the token values. */
	void onComplete(Bundle values);

	/** The sign-in page failed. */
	void onError(WeiboDialogError error);

	/** The request failed. */
	void onWeiboException(WeiboException error);
}
