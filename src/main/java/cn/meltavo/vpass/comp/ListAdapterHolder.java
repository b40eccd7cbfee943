package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import image.loader.core.DisplayOptions;
import image.loader.core.ImageCallback;

/** Redraws a list once one of its images has loaded. */
public final class ListAdapterHolder implements ImageCallback {
	public BaseAdapter adapter;

	@Override
	public void onLoaded(ImageView view, Bitmap bitmap) {
		// Null until a list sets it; loads before that redraw nothing.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaded(ImageView view, Bitmap bitmap, DisplayOptions options) {
		// The options are ignored, so both callbacks behave the same.
		onLoaded(view, bitmap);
	}
}
