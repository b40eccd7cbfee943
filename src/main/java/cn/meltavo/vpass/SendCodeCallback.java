/*
 * Reports the outcome of sending a verification code from ForgetPwdActivity. The progress dialog
 * shows while the request runs and hides after either outcome. A failure then shows the server
 * message, and success shows a toast saying the code was sent.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class SendCodeCallback implements TaskCallback {
	final ForgetPwdActivity activity;

	SendCodeCallback(ForgetPwdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.progressDialog.show();
		return true;
	}

	@Override
	public final void onFailure(String message) {
		this.activity.progressDialog.hide();
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onSuccess(RequestParams bodyV) {
		this.activity.progressDialog.hide();
		Toast.makeText(this.activity, "验证码已发送，请注意查收！", Toast.LENGTH_SHORT).show();
	}
}
