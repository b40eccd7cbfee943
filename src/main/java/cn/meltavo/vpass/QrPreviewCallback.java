/*
 * Decodes QR codes from camera preview frames for CameraActivity. A YUY2 frame is first repacked
 * into an NV21-style layout. Each frame is then cropped to a framing rectangle that is computed
 * once and cached on the activity, binarized, and passed to the activity's decoder. Text
 * recognized by isAppUrl goes to PassApi with resultCallback; other text is kept in scannedContent
 * and shown in a dialog; if no code is found, scanning resumes through scheduleAutoFocus.
 */
package cn.meltavo.vpass;

import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.util.CropLuminanceSource;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

// 针对摄像头进行预览时的Callback函数。
final class QrPreviewCallback implements PreviewCallback {
	final CameraActivity cameraActivity;

	QrPreviewCallback(CameraActivity cameraActivity) {
		this.cameraActivity = cameraActivity;
	}

	// data : byte array from the camera
	// camera : the camera that delivered the frame
	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null)
			return;
		int position = 0;
		int width = this.cameraActivity.previewSize.x;
		int height = this.cameraActivity.previewSize.y;
		byte[] frameBytes;

		// YUY2格式的预览帧先重新排列亮度和色度数据
		if (this.cameraActivity.previewFormat == ImageFormat.YUY2) {
			// The output holds width*height luma bytes plus half that for chroma; for a 640x480
			// frame that is 307200 + 153600 = 460800 bytes.
			frameBytes = new byte[width * height * 3 / 2];
			int len = width * height;
			for (int pos = 0; pos < len; pos++) {
				// YUY2 holds Y at the even bytes of each 2-byte pixel pair (Y0 U Y1 V). This fills
				// the first width*height bytes.
				frameBytes[position] = data[(pos * 2)];
				position++;
			}
			// Chroma is taken from every second row and every second pixel pair, stored V then U
			// as in NV21.
			for (int row = 0; row < height; row += 2) {
				// Each YUY2 row is width*2 bytes, so row r starts at width*r*2; each 4-byte step
				// covers two pixels and writes one chroma pair.
				int pos = width * row * 2;
				int end = width * 2 + pos;
				while (pos < end) {
					frameBytes[(position + 1)] = data[(pos + 1)];
					frameBytes[position] = data[(pos + 3)];
					pos += 4;
					position += 2;
				}
			}
		} else {
			frameBytes = data;
		}

		// The rectangle comes from the finder's scan frame only on the first frame. It is then
		// widened by 30 on each side and clamped to the preview size, so a left edge of 10 becomes
		// -20 and is clamped to 0; later frames reuse the result.
		if (this.cameraActivity.framingRect == null) {
			RectF scanFrame = this.cameraActivity.qrCodeFinder.getScanFrame();
			this.cameraActivity.framingRect =
					CameraActivity.centeredRect((int) scanFrame.width(), (int) scanFrame.height(),
							cameraActivity.previewSize.x,
							cameraActivity.previewSize.y,
							cameraActivity.screenResolution.x,
							cameraActivity.screenResolution.y,
							cameraActivity.portraitMode);
			this.cameraActivity.framingRect.left -= 30;
			this.cameraActivity.framingRect.top -= 30;
			this.cameraActivity.framingRect.right += 30;
			this.cameraActivity.framingRect.bottom += 30;
			this.cameraActivity.framingRect.left = Math.max(
					this.cameraActivity.framingRect.left, 0);
			this.cameraActivity.framingRect.top = Math.max(
					this.cameraActivity.framingRect.top, 0);
			this.cameraActivity.framingRect.right =
					Math.min(this.cameraActivity.framingRect.right,
							this.cameraActivity.previewSize.x);
			this.cameraActivity.framingRect.bottom =
					Math.min(this.cameraActivity.framingRect.bottom,
							this.cameraActivity.previewSize.y);
		}
		CropLuminanceSource source =
				new CropLuminanceSource(frameBytes,
						this.cameraActivity.previewSize.x,
						this.cameraActivity.previewSize.y,
						this.cameraActivity.framingRect.left,
						this.cameraActivity.framingRect.top,
						this.cameraActivity.framingRect.width(),
						this.cameraActivity.framingRect.height());
		// HybridBinarizer turns the cropped luminance into a black-and-white bitmap for the ZXing
		// decoder.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = this.cameraActivity.decoder.decode(bitmap, this.cameraActivity.decodeHints);
			String passcode = result.getText();
			if (CameraActivity.isAppUrl(passcode)) {
				PassApi.getPassByMessenger(this.cameraActivity, passcode, this.cameraActivity.resultCallback);
			} else {
				this.cameraActivity.scannedContent = passcode;
				// The dialogs are made anew for each scan, with its text.
				this.cameraActivity.removeDialog(0);
				this.cameraActivity.removeDialog(1);
				if ((this.cameraActivity.scannedContent == null)
						|| (!this.cameraActivity.scannedContent.startsWith("http://")))
					this.cameraActivity.showDialog(1);
				else
					this.cameraActivity.showDialog(0);
			}
		} catch (NotFoundException e) {
			// NotFoundException means this frame held no readable code; only that exception is
			// caught, and scanning restarts for another frame.
			CameraActivity.scheduleAutoFocus(this.cameraActivity);
		}
	}
}
