/*
 * Supplies the four PIN dot cells, each a square TextView sized from procArea's measured width;
 * the item and id values are unused placeholders.
 */
package cn.meltavo.vpass;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.meltavo.vpass.util.CommonUtils;

final class PinDotAdapter extends BaseAdapter {
	private final CardsActivity activity;

	PinDotAdapter(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0L;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView != null ? convertView
				: new TextView(activity));

		textView.setBackgroundResource(R.drawable.pin_input);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(22f);
		textView.setGravity(Gravity.CENTER);
		// A recycled view keeps its params, and a new view gets wrap-content params that the next
		// lines overwrite.
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) textView.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
		}
		int width = activity.procArea.getMeasuredWidth();
		int padding = (int) CommonUtils.dipToPx(activity, 15);
		// Each square takes a quarter of the width minus the padding on both sides. For example,
		// with a 1080px width and a padding of 45px, 1080/4 − 90 = 180px.
		lp.width = lp.height = width / 4 - padding * 2;
		textView.setLayoutParams(lp);
		return textView;
	}

}
