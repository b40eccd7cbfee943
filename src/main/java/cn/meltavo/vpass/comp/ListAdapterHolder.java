package cn.meltavo.vpass.comp;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/** Redraws a list once one of its images has loaded. */
public final class ListAdapterHolder implements a.a.a.a.b.a_2 {
	public BaseAdapter adapter;

	@Override
	public void a(ImageView view, Bitmap bitmap) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void a(ImageView view, Bitmap bitmap, a.a.a.a.a.f options) {
		a(view, bitmap);
	}
}
