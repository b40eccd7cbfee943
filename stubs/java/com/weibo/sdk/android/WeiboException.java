package com.weibo.sdk.android;

/** Stand-in for the Sina Weibo SDK's request error. */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	public final int code;

	public WeiboException(String message, int code) {
		super(message);
		this.code = code;
	}
}
