/*
 * Handles the reply to giving a card to a mobile number from GivenActivity. The progress dialog
 * shows while the request runs and hides after either outcome. A failure shows the server message.
 * Success logs a tracking event, shows a toast and sets RESULT_OK.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class GivenMobileCallback implements TaskCallback {
	final GivenActivity activity;

	GivenMobileCallback(GivenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.progressDialog.setMessage("转赠中...");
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
		this.activity.tracker.trackEvent("appointment_android", "select",
				"given_mobile", 1L);
		// The activity is not finished here; it stays open with RESULT_OK already set for whenever
		// it closes.
		Toast.makeText(this.activity, "转赠成功！", Toast.LENGTH_SHORT).show();
		this.activity.setResult(Activity.RESULT_OK);
		this.activity.progressDialog.hide();
	}
}
