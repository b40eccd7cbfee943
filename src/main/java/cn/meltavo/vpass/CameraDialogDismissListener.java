/*
 * Button handler for a camera-screen dialog; whichever button is pressed, it calls
 * scheduleAutoFocus to resume scanning.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

// 对话框按钮点击时的回调函数
final class CameraDialogDismissListener implements DialogInterface.OnClickListener {
	final CameraActivity cameraActivity;

	CameraDialogDismissListener(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		CameraActivity.scheduleAutoFocus(this.cameraActivity);
	}
}
