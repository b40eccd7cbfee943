/*
 * Completes the profile-update request from AddUserInfoActivity. isEnabled shows the progress
 * dialog. On success the activity's username, gender and birthday are copied into its user object,
 * which is saved through UserPrefs before the toast, RESULT_OK and finish. On failure the dialog
 * is hidden and the message is shown as a toast.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.TaskCallback;

// 添加用户信息Callback函数
final class AddUserInfoCallback implements TaskCallback {

	final AddUserInfoActivity addUserInfoActivity;

	AddUserInfoCallback(AddUserInfoActivity addUserInfoActivity) {
		this.addUserInfoActivity = addUserInfoActivity;
	}

	@Override
	public final void onSuccess(RequestParams paramRequestParams) {
		this.addUserInfoActivity.progressDialog.hide();
		// The user object is changed only after the request succeeds, so a failed request leaves
		// the saved profile as it was.
		this.addUserInfoActivity.user.userName = this.addUserInfoActivity.username;
		this.addUserInfoActivity.user.gender = this.addUserInfoActivity.gender;
		this.addUserInfoActivity.user.birthday = this.addUserInfoActivity.birthday;

		// saveUser is static, and getInstance is called just before it with the activity as the
		// context.
		UserPrefs.getInstance(this.addUserInfoActivity);
		UserPrefs.saveUser(this.addUserInfoActivity.user);
		Toast.makeText(this.addUserInfoActivity, "更新用户信息成功！", Toast.LENGTH_SHORT).show();
		// RESULT_OK tells the caller the profile changed.
		this.addUserInfoActivity.setResult(Activity.RESULT_OK);
		this.addUserInfoActivity.finish();
	}

	@Override
	public final void onFailure(String message) {
		this.addUserInfoActivity.progressDialog.hide();
		Toast.makeText(this.addUserInfoActivity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final boolean isEnabled() {
		this.addUserInfoActivity.progressDialog.show();
		return true;
	}
}
