/*
 * Runnable wrapper around scheduleAutoFocus, so that restarting the scan can be posted or delayed
 * as a task.
 */
package cn.meltavo.vpass;

// 重新开始扫描的任务。
final class CameraResumeRunnable implements Runnable {
	final CameraActivity cameraActivity;

	CameraResumeRunnable(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	@Override
	public final void run() {
		CameraActivity.scheduleAutoFocus(this.cameraActivity);
	}
}
