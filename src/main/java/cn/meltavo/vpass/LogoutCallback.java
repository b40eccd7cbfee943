/*
 * Logs the user out for CardsActivity. The loading dialog shows while the request runs. On success
 * the stored user is cleared, and then the message and url fields choose the ending. With no url
 * the message is shown in a dialog. With a url that link opens through ACTION_VIEW and the
 * activity finishes.
 */
package cn.meltavo.vpass;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.util.CommonUtils;

final class LogoutCallback implements TaskCallback {
	final CardsActivity activity;
	String message;
	String url = null;

	LogoutCallback(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.loadingDialog.setMessage(this.activity.getResources().getString(R.string.prompt_logout));
		this.activity.loadingDialog.show();
		return true;
	}

	@Override
	public final void onFailure(String message) {
		this.activity.loadingDialog.hide();
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onSuccess(RequestParams paramNVSet) {
		this.activity.loadingDialog.hide();
		UserPrefs.getInstance(this.activity).clearUser();
		if (this.url == null) {
			CommonUtils.showDialog(this.activity, this.message);
		} else {
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
			this.activity.finish();
		}
		// url is cleared after each success. A later logout without a url then shows the message
		// instead of reopening the old link.
		this.url = null;
	}
}
