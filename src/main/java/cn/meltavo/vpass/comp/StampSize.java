package cn.meltavo.vpass.comp;

import android.content.Context;

/** The size an image loader fits its images to, in pixels, and the limits it keeps within. */
public final class StampSize {
	public float width;
	public float height;
	public int widthLimit;
	public int heightLimit;

	/**
	 * The limits start as the display's full size in pixels; width and height stay 0 until set.
	 */
	public StampSize(Context context) {
		widthLimit = context.getResources().getDisplayMetrics().widthPixels;
		heightLimit = context.getResources().getDisplayMetrics().heightPixels;
	}
}
