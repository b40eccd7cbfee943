package com.weibo.sdk.android;

/** Stand-in for the Sina Weibo SDK's client: the app key, redirect and scope, and its token e. */
public class b_2 {
	public final String appKey;
	public final String redirectUrl;
	public final String scope;
	public a_2 e;

	public b_2(String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
