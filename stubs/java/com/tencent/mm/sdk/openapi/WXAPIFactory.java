package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's factory. Its API records every request sent; WeChat's answer,
 * success unless a test sets another code, goes back to the app's wxapi.WXEntryActivity as the
 * installed app would send it.
 */
public final class WXAPIFactory {
	/** What the app has sent to WeChat, oldest first. */
	public static final List<BaseReq> sent = new ArrayList<BaseReq>();
	/** The code WeChat answers the next requests with. */
	public static int answerCode = 0;
	public static boolean installed = true;

	static final String EXTRA_REQ_TYPE = "wx_req_type";
	static final String EXTRA_RESP_CODE = "wx_resp_code";
	static final String EXTRA_TRANSACTION = "wx_transaction";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return installed;
			}

			public boolean isWXAppInstalled() {
				return installed;
			}

			public boolean isWXAppSupportAPI() {
				return installed;
			}

			public boolean openWXApp() {
				return installed;
			}

			public boolean sendReq(BaseReq req) {
				if (!installed)
					return false;
				sent.add(req);
				Intent answer = new Intent();
				answer.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				answer.putExtra(EXTRA_RESP_CODE, answerCode);
				answer.putExtra(EXTRA_TRANSACTION, req.transaction);
				context.startActivity(answer);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null)
					return false;
				if (intent.hasExtra(EXTRA_RESP_CODE)) {
					BaseResp resp = new BaseResp();
					resp.errCode = intent.getIntExtra(EXTRA_RESP_CODE, 0);
					resp.errStr = resp.errCode == 0 ? null : "error " + resp.errCode;
					resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
					handler.onResp(resp);
					return true;
				}
				if (intent.hasExtra(EXTRA_REQ_TYPE)) {
					BaseReq req = new BaseReq();
					req.type = intent.getIntExtra(EXTRA_REQ_TYPE, 0);
					handler.onReq(req);
					return true;
				}
				return false;
			}
		};
	}
}
