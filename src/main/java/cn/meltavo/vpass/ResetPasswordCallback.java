/*
 * Finishes the password reset in ForgetPwdActivity. On success it clears the PIN through
 * UserPrefs, returns RESULT_OK with a "reset" extra of true, and closes. A failure hides the
 * dialog, shows the message and keeps the activity open.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.TaskCallback;

final class ResetPasswordCallback implements TaskCallback {
	final ForgetPwdActivity activity;

	ResetPasswordCallback(ForgetPwdActivity activity) {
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
		UserPrefs.getInstance(this.activity);
		// setPin is static, so it acts on UserPrefs as a whole rather than on the instance fetched
		// above.
		UserPrefs.setPin(null);
		Intent data = new Intent();
		data.putExtra("reset", true);
		this.activity.setResult(Activity.RESULT_OK, data);
		Toast.makeText(this.activity, "重置密码成功！", Toast.LENGTH_SHORT).show();
		this.activity.finish();
	}
}
