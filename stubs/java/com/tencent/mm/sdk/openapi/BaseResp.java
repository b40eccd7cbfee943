package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK: WeChat's answer; errCode 0 is success, -2 cancelled. */
public class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;
}
