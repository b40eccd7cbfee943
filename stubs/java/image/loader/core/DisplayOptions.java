package image.loader.core;

import android.graphics.Bitmap;

/** Display options of the image loader: the placeholder bitmap. */
public class DisplayOptions {
	public Bitmap placeholder;

	/** Sets the placeholder shown until the image arrives. */
	public void setPlaceholder(Bitmap placeholder) {
		this.placeholder = placeholder;
	}
}
