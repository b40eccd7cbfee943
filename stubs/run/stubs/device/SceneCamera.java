package stubs.device;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera (a device, not rebuilt), looking at a scene: when the app asks for one
 * preview frame, it gets a frame of the preview size and format (NV21, or YUY2) showing the QR
 * code of the scene's text in its middle, or a blank frame when there is no scene.
 */
@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {
	/** The text of the QR code in front of the camera, or null. */
	public static String scene;

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		super.setOneShotPreviewCallback(callback);
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		byte[] frame = frame(scene, size.width, size.height);
		callback.onPreviewFrame(parameters.getPreviewFormat() == ImageFormat.YUY2 ? yuy2(frame, size.width * size.height) : frame, camera);
	}

	/** The NV21 frame's grey picture as YUY2: each pixel's Y, then the U or V of its pair. */
	static byte[] yuy2(byte[] nv21, int pixels) {
		byte[] frame = new byte[pixels * 2];
		for (int i = 0; i < pixels; i++) {
			frame[2 * i] = nv21[i];
			frame[2 * i + 1] = (byte) 0x80;
		}
		return frame;
	}

	/** An NV21 frame, white, with the QR code of the text in a square a third of the short side. */
	static byte[] frame(String text, int width, int height) {
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 0xff);
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
		if (text == null)
			return frame;
		int side = Math.min(width, height) / 3;
		try {
			BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (width - side) / 2, top = (height - side) / 2;
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++)
					if (code.get(x, y))
						frame[(top + y) * width + left + x] = 0;
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		return frame;
	}
}
