/*
 * Receives callbacks from the WeChat SDK. Each launch intent, and each new intent, goes to
 * handleIntent with this activity as the handler, and the SDK then calls onReq or onResp. A
 * request of type 3 opens CardsActivity, and a response stores its error string and code in
 * UserPrefs. onCreate finishes the activity right after handing over the intent, so it shows no
 * screen of its own.
 */
package cn.meltavo.vpass.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import cn.meltavo.vpass.CardsActivity;
import cn.meltavo.vpass.account.UserPrefs;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent() calls return this newest intent
		// instead of the one that first launched the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Only request type 3 is acted on; every other type falls through and is ignored.
		switch (req.getType()) {
		case 3:
			Intent intent = new Intent(WXEntryActivity.this, CardsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		UserPrefs prefs = UserPrefs.getInstance(this);
		// The result is only stored under these two keys, so any code that reacts to it must read
		// UserPrefs afterwards.
		prefs.setString("wxErrStr", resp.errStr);
		prefs.setInt("wxErrCode", resp.errCode);
	}
}
