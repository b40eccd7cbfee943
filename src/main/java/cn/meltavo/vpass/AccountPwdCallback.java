/*
 * Handles the result of the save-account-password request for AccountPwdActivity. isEnabled shows
 * the progress dialog, and each outcome hides it and shows a toast. Success also records a
 * tracking event and closes the activity; failure leaves the activity open and shows the given
 * message.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class AccountPwdCallback implements TaskCallback {
	final AccountPwdActivity accountPwdActivity;

	AccountPwdCallback(AccountPwdActivity accountPwdActivity) {
		this.accountPwdActivity = accountPwdActivity;
	}

	@Override
	public final void onSuccess(RequestParams paramRequestParams) {
		this.accountPwdActivity.tracker.trackEvent(
				"appointment_android", "select", "save_account_pwd", 1L);
		this.accountPwdActivity.progressDialog.hide();
		Toast.makeText(accountPwdActivity, "保存成功！", Toast.LENGTH_SHORT)  
        .show();
		// finish comes last, after the toast has been queued with the activity as its context.
		accountPwdActivity.finish();
	}

	@Override
	public final void onFailure(String message) {
		this.accountPwdActivity.progressDialog.hide();
		Toast.makeText(accountPwdActivity, message, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public final boolean isEnabled() {
		this.accountPwdActivity.progressDialog.show();
		return true;
	}
}
