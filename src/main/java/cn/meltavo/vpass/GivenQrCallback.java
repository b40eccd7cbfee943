/*
 * Loads the QR image used to give a card away in GivenActivity. On success the bytes under "data"
 * are decoded into a bitmap, which is kept on the activity as qrBitmap and shown in qrImage. A
 * failure shows the message and closes the activity. The progress dialog is hidden in every case.
 */
package cn.meltavo.vpass;

import android.graphics.BitmapFactory;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class GivenQrCallback implements TaskCallback {
	final GivenActivity activity;

	GivenQrCallback(GivenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.progressDialog.setMessage("正在获取数据...");
		this.activity.progressDialog.show();
		return true;
	}

	@Override
	public final void onFailure(String message) {
		this.activity.progressDialog.hide();
		Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
		this.activity.finish();
	}

	@Override
	public final void onSuccess(RequestParams params) {
		if (params != null) {
			this.activity.tracker.trackEvent("appointment_android", "select",
					"given_qrcode", 1L);
			byte[] data = (byte[]) params.get("data");
			// decodeByteArray returns null for bytes it cannot decode, and setting that null
			// bitmap leaves the image view empty.
			this.activity.qrBitmap = BitmapFactory.decodeByteArray(data, 0,
					data.length);
			this.activity.qrImage.setImageBitmap(this.activity.qrBitmap);
		}
		this.activity.progressDialog.hide();
	}
}
