/*
 * Checks the server's answer to a verification code in ForgetPwdActivity. Only a result of 1 moves
 * the flow on. Any other result, or a null reply, shows an invalid-code toast.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

final class VerifyCodeCallback implements TaskCallback {
	final ForgetPwdActivity activity;

	VerifyCodeCallback(ForgetPwdActivity activity) {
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
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public final void onSuccess(RequestParams params) {
		this.activity.progressDialog.hide();
		if (params != null) {
			int result = params.getInt("result");
			// With result 1, a flow that came from the cards screen opens dialog 0. Otherwise the
			// PIN reset is requested at once with the same code, reporting through sendCallback.
			if (result == 1) {
				if (this.activity.fromCards) {
					this.activity.showDialog(0);
				} else {
					PassApi.resetPin(this.activity, this.activity.verifyCode,
							this.activity.sendCallback);
				}
				return;
			}
			Toast.makeText(this.activity, "验证码不正确！", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Toast.makeText(this.activity, "验证码不正确！", Toast.LENGTH_SHORT).show();
	}
}
