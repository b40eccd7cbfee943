/*
 * Completes the request started from LoginMobileActivity. The activity's title text fills both the
 * progress message and the success toast. A failure shows the server message and leaves the
 * activity open.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

final class LoginMobileCallback implements TaskCallback {
	final LoginMobileActivity activity;

	LoginMobileCallback(LoginMobileActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.progressDialog.setMessage(String
				.format("正在%s...", this.activity.title));
		this.activity.progressDialog.show();
		return true;
	}

	@Override
	public final void onFailure(String message) {
		this.activity.progressDialog.hide();
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onSuccess(RequestParams user) {
		// The typed mobile number is added to the returned user record before it goes to
		// applyUserInfo, so that call sees the number as entered.
		user.put("mobile", this.activity.mobileInput.getText().toString());
		PassApi.applyUserInfo(this.activity, user);
		this.activity.progressDialog.hide();
		Toast.makeText(this.activity,
				String.format("%s成功！", this.activity.title), Toast.LENGTH_SHORT)
				.show();
		// RESULT_OK is set before finish so that the caller receives it.
		this.activity.setResult(Activity.RESULT_OK);
		this.activity.finish();
	}
}
