/*
 * Drives the feedback submission UI. isEnabled shows the progress dialog and returns true. A
 * failure hides the dialog and shows the server message. Success hides it, empties the input,
 * shows a confirmation toast and closes FeedbackActivity.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class FeedbackCallback implements TaskCallback {
	final FeedbackActivity activity;

	FeedbackCallback(FeedbackActivity activity) {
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
	public final void onSuccess(RequestParams paramNVSet) {
		this.activity.progressDialog.hide();
		this.activity.contentInput.setText("");
		Toast.makeText(this.activity, "提交成功，谢谢您的反馈！", Toast.LENGTH_SHORT).show();
		this.activity.finish();
	}
}
