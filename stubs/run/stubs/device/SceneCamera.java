package stubs.device;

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
 * preview frame, it gets an NV21 frame of the preview size showing the QR code of the scene's
 * text in its middle, or a blank frame when there is no scene.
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
		Camera.Size size = camera.getParameters().getPreviewSize();
		callback.onPreviewFrame(frame(scene, size.width, size.height), camera);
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
