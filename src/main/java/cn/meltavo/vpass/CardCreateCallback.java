/*
 * Handles the card-creation request made after a scan. On success, templates are cached, any
 * passArray is converted into the activity's createdCards, and the activity finishes with them.
 * When there is no passArray, or the request fails, scanning resumes through scheduleAutoFocus.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

// 卡券识别后的回调函数
final class CardCreateCallback implements TaskCallback {
	final CameraActivity cameraActivity;

	CardCreateCallback(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void onSuccess(RequestParams params) {
		CardsActivity.cacheTemplates(params);
		Object[] passArray = (Object[]) params.get("passArray");
		if (passArray != null) {
			CardsActivity.convertPasses(passArray, cameraActivity.createdCards);
			cameraActivity.tracker.trackEvent("appointment_android", "select", "createcard_success_qrcode", 1L);
			CameraActivity.finishWithCreatedCards(cameraActivity);
		} else {
			CameraActivity.scheduleAutoFocus(cameraActivity);
		}
		// On both success branches the dialog is hidden after the finish or autofocus call has
		// already been made.
		cameraActivity.progressDialog.hide();
	}

	@Override
	public final void onFailure(String message) {
		cameraActivity.progressDialog.hide();
		Toast.makeText(cameraActivity, message, Toast.LENGTH_SHORT).show();
		CameraActivity.scheduleAutoFocus(cameraActivity);
	}

	@Override
	public final boolean isEnabled() {
		cameraActivity.progressDialog.show();
		return true;
	}
}
