package com.weibo.sdk.android;

import android.os.Bundle;

/** Stand-in for the Sina Weibo SDK's authorization listener. */
public interface c {
	/** Cancelled. */
	void a();

	/** Authorized, with the token values. */
	void a(Bundle values);

	/** The sign-in page failed. */
	void a(d error);

	/** The request failed. */
	void a(e error);
}
