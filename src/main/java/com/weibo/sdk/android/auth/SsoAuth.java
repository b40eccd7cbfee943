/*
 * Contract for a login flow: authorize starts it, and handleActivityResult receives the result of
 * the activity it launched.
 */
package com.weibo.sdk.android.auth;

import android.content.Intent;

public interface SsoAuth {

	/**
	 * 
	 * @brief
	 * 
	 *        处理授权操作
	 */
	public abstract void authorize();

	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
}
