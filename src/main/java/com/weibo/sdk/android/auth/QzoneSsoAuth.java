/*
 * Logs in through the Qzone app's agent activity when it is installed, and otherwise hands the web
 * view to the helper. authorize sends the scope and the helper's app key with a rotating request
 * code. handleActivityResult accepts codes in that range and parses a JSON or JSONP response. It
 * saves the openid through UserPrefs and reports the access token and expiry to the listener taken
 * from the helper.
 */
package com.weibo.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.webkit.WebView;

import cn.meltavo.vpass.comp.QqShareAuth;
import cn.meltavo.vpass.account.UserPrefs;

import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @brief Qzone平台授权
 */
public final class QzoneSsoAuth implements SsoAuth {
	private Activity activity;
	private QqShareAuth helper;
	private WeiboAuthListener listener;
	private WebView webView;
	/**
	 * authorize increments the code before use, so the codes sent run from 5657 to 6655 and then
	 * wrap: 6655 + 1 = 6656 resets to 5656.
	 */
	private int requestCode = 5656;

	public QzoneSsoAuth(Activity activity, QqShareAuth helper, WebView webview) {
		this.activity = activity;
		this.webView = webview;
		this.helper = helper;
		listener = helper.getAuthListener();
	}

	@Override
	public void authorize() {
		Bundle bundle = new Bundle();
		bundle.putString("scope", "all");
		bundle.putString("client_id", helper.getAppKey());

		Intent intent = new Intent();
		intent.setClassName("com.qzone", "com.tencent.open.agent.AgentActivity");
		requestCode++;
		if (requestCode >= 6656) {
			requestCode = 5656;
		}
		intent.putExtra("key_request_code", requestCode);
		// A null result means no installed activity matches the explicit component.
		ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
		if (resolveInfo == null) {
			// 没有装Qzone
			helper.attachWebView(webView);
		} else {
			intent.putExtra("key_action", "action_login");
			intent.putExtra("key_params", bundle);
			activity.startActivityForResult(intent, requestCode);
		}

	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The accepted range, 5656 to 6656 inclusive, covers every code authorize can send.
		if (requestCode < 5656 || requestCode > 6656) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			int errorcode = data.getIntExtra("key_error_code", 0);
			if (errorcode == 0) {
				String response = data.getStringExtra("key_response");

				String jsonp = response;
				try {
					// A bare "true" or "false" becomes an object so JSONObject can parse it, but
					// it has no expires_in, so getString throws and onError reports it.
					if (jsonp.equals("false")) {
						jsonp = "{value : false}";
					}
					if (jsonp.equals("true")) {
						jsonp = "{value : true}";
					}
					if (jsonp.contains("allback(")) {
						// Unwraps JSONP: "callback( {...} );" becomes "{...}", keeping the text
						// between "allback(" and the last ");".
						jsonp = jsonp.replaceFirst("[\\s\\S]*allback\\(([\\s\\S]*)\\);[^\\)]*\\z", "$1").trim();
					}

					JSONObject json = new JSONObject(jsonp);
					String expiresIn = json.getString("expires_in");
					UserPrefs.getInstance(activity).setUid(1, json.getString("openid"));
					Bundle values = new Bundle();
					values.putString("access_token", json.getString("access_token"));
					values.putString("expires_in", expiresIn);
					listener.onComplete(values);
				} catch (JSONException ex) {
					listener.onError(new WeiboDialogError("服务器返回数据格式有误!", errorcode, response));
				}

			} else {
				String errorMsg = data.getStringExtra("key_error_msg");
				// 返回的错误详情
				String errorDetail = data.getStringExtra("key_error_detail");
				listener.onError(new WeiboDialogError(errorMsg, errorcode, errorDetail));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();

		}
	}
}
