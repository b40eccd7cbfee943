/*
 * Exposes a rectangular window of a larger grayscale frame, one byte per pixel in row-major order,
 * as a ZXing luminance source without copying the frame up front. Each window keeps the whole
 * frame plus its own left and top offsets, so crop adds offsets together, and getRow and getMatrix
 * map window coordinates back into the shared array.
 */
package cn.meltavo.vpass.util;

import com.google.zxing.LuminanceSource;

/**
 * 从整幅亮度数据中裁剪出指定区域的亮度源。
 * 
 */
public final class CropLuminanceSource extends LuminanceSource {

	private final byte[] data;
	private final int dataHeight;
	private final int dataWidth;
	private final int left;
	private final int top;

	public CropLuminanceSource(byte[] data, int dataWidth, int dataHeight,
			int left, int top, int width, int height) {
		super(width, height);

		if (left + width > dataWidth || top + height > dataHeight) {
			throw new IllegalArgumentException(
					"Crop rectangle does not fit within image data.");
		}

		this.data = data;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = left;
		this.top = top;
	}
	@Override
	public final boolean isCropSupported() {
		return true;
	}
	@Override
	public final LuminanceSource crop(int left, int top, int width, int height) {
		// The offsets are relative to this window, so a crop at (10, 5) of a window at (100, 50)
		// reads from (110, 55) of the frame.
		return new CropLuminanceSource(data, dataWidth, dataHeight, this.left + left, this.top + top, width, height);
	}
	@Override
	public final byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();
		if (width == dataWidth && height == dataHeight)
			return data;
		int area = width * height;
		byte[] matrix = new byte[area];
		int inputOffset = top * dataWidth + left;
		// A window as wide as the frame must start at left 0, so its rows are contiguous and one
		// copy is enough. Otherwise each row is copied on its own, stepping one frame width; left
		// 100 and top 50 in a 640-wide frame start at 32100.
		if (width == dataWidth) {
			System.arraycopy(data, inputOffset, matrix, 0, area);
		} else {
			for (int row = 0; row < height; row++) {
				System.arraycopy(data, inputOffset, matrix, row * width, width);
				inputOffset += dataWidth;
			}

		}
		return matrix;
	}
	@Override
	public final byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		// The caller's buffer is reused when it is long enough; a null or shorter one is replaced.
		if (row == null || row.length < width)
			row = new byte[width];
		int offset = (y + top) * dataWidth + left;
		System.arraycopy(data, offset, row, 0, width);
		return row;
	}

}
