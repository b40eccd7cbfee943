package a.a.a.a.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import a.a.a.a.a.f;

/** The image loader's callback (stubs/java/image/loader/core): an image has arrived. */
public interface a_2 {
	void a(ImageView view, Bitmap bitmap);

	void a(ImageView view, Bitmap bitmap, f options);
}
