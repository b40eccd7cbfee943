/*
 * Dialog button handler that calls PassApi to reset the PIN again, using ForgetPwdActivity's
 * stored verification code. The result is reported through the activity's sendCallback.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

import cn.meltavo.vpass.api.PassApi;

final class ResendCodeListener implements DialogInterface.OnClickListener {
	final ForgetPwdActivity activity;

	ResendCodeListener(ForgetPwdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int whichButton) {
		PassApi.resetPin(this.activity, this.activity.verifyCode, this.activity.sendCallback);
	}
}
