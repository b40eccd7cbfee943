/*
 * After each autofocus pass, whether or not it succeeded, requests a single preview frame for the
 * activity's previewCallback, but only while previewRunning is set.
 */
package cn.meltavo.vpass;

import android.hardware.Camera;

final class CameraAutoFocusCallback implements Camera.AutoFocusCallback {
	final CameraActivity cameraActivity;

	CameraAutoFocusCallback(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera) {
		if (cameraActivity.previewRunning)
			camera.setOneShotPreviewCallback(cameraActivity.previewCallback);
	}
}
