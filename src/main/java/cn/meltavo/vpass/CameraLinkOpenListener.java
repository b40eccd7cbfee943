/*
 * OK handler for the scanned-link dialog. It opens scannedContent in a browser through
 * CommonUtils, then calls scheduleAutoFocus so scanning continues; unlike the cancel handler, it
 * leaves scannedContent set.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

import cn.meltavo.vpass.util.CommonUtils;

// 点击OK 按钮时的回调函数。
final class CameraLinkOpenListener implements DialogInterface.OnClickListener {
	final CameraActivity cameraActivity;

	CameraLinkOpenListener(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CommonUtils.openInBrowser(this.cameraActivity, this.cameraActivity.scannedContent);
		CameraActivity.scheduleAutoFocus(this.cameraActivity);
	}
}
