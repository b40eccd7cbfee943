/*
 * Dialog button handler that ends ForgetPwdActivity with RESULT_OK and a "reset" extra of false.
 * ResetPasswordCallback returns the same extra as true, so the caller can tell whether the
 * password was reset.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class CancelResetListener implements DialogInterface.OnClickListener {
	final ForgetPwdActivity activity;

	CancelResetListener(ForgetPwdActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface,
			int whichButton) {
		Intent data = new Intent();
		data.putExtra("reset", false);
		this.activity.setResult(Activity.RESULT_OK, data);
		this.activity.finish();
	}
}
