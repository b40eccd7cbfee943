/*
 * Reacts to the outcome of an account-save request made from AccountActivity, sharing that
 * activity's progress dialog and tracker. isEnabled shows the dialog and lets the request run, and
 * both onSuccess and onFailure hide it and show a toast.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.User;

final class AccountCallback implements TaskCallback {
	final AccountActivity activity;
	
	AccountCallback(AccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(RequestParams result) {
        activity.tracker.trackEvent("appointment_android", "select", "save_account", 1L);
        activity.progressDialog.hide();
        Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
        // The stored user, when one exists, takes the activity's loginName and is saved again; the
        // activity finishes only in that case, so it stays open when no user is stored.
        User user = UserPrefs.getInstance(activity).getUser();
        if (user != null) {
            user.loginName = activity.loginName;
            UserPrefs.saveUser(user);
            activity.finish();
        }
    }

	@Override
	public final void onFailure(String message) {
        activity.progressDialog.hide();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
	
	@Override
	public final boolean isEnabled() {
		activity.progressDialog.show();
		return true;
	}
}
