package com.weibo.sdk.android;

/** Stand-in for the Sina Weibo SDK's client: the app key, redirect and scope, and its token. */
public class Weibo {
	public final String appKey;
	public final String redirectUrl;
	public final String scope;
	public Oauth2AccessToken accessToken;

	public Weibo(String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
