package image.loader.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** The image loader's callback: an image has arrived. */
public interface ImageCallback {
	void onLoaded(ImageView view, Bitmap bitmap);

	void onLoaded(ImageView view, Bitmap bitmap, DisplayOptions options);
}
