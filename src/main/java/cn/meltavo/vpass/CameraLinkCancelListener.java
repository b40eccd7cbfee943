/*
 * Cancel handler for the scanned-text dialog. It clears scannedContent so the decoded text is
 * dropped, then calls scheduleAutoFocus to go back to scanning.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

// 点击Cancel时的回调函数。
final class CameraLinkCancelListener implements DialogInterface.OnClickListener {
	final CameraActivity cameraActivity;

	CameraLinkCancelListener(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.cameraActivity.scannedContent = null;
		CameraActivity.scheduleAutoFocus(this.cameraActivity);
	}
}
