package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK: a shared link. */
public class WXWebpageObject {
	public String webpageUrl;
}
