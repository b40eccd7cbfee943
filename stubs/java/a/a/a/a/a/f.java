package a.a.a.a.a;

import android.graphics.Bitmap;

/** Display options of the image loader (stubs/java/image/loader/core): the placeholder bitmap. */
public class f {
	public Bitmap placeholder;

	/** Sets the placeholder shown until the image arrives. */
	public void a(Bitmap placeholder) {
		this.placeholder = placeholder;
	}
}
