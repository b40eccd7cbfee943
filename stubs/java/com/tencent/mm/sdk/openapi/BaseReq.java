package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK: a request between WeChat and the app. */
public class BaseReq {
	public String transaction;
	int type;

	public int getType() {
		return type;
	}
}
