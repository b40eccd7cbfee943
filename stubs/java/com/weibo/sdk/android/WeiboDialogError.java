package com.weibo.sdk.android;

/** Stand-in for the Sina Weibo SDK's sign-in error. */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	public final int code;
	public final String detail;

	public WeiboDialogError(String message, int code, String detail) {
		super(message);
		this.code = code;
		this.detail = detail;
	}
}
