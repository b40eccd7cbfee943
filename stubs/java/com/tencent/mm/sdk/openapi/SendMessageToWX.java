package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK: a share to a chat (scene 0) or the timeline (scene 1). */
public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;

		public Req() {
			type = 2;
		}
	}
}
