package cn.meltavo.vpass;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Logs;

/**
 * Lists logs as gray one-line "time content" rows.
 */
final class LogAdapter extends BaseAdapter {
	private final CardsActivity activity;

	LogAdapter(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null logs array counts as an empty list.
		return activity.logs != null ? activity.logs.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return activity.logs != null ? activity.logs[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView != null ? convertView
				: new TextView(activity));

		textView.setTextColor(Color.GRAY);
		textView.setTextSize(12f);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// getView reads logs with no null check; it is reached only when getCount is above
		// 0.
		Logs log = activity.logs[position];
		textView.setText(String.format("%s %s", log.time, log.description));
		int padding = (int) CommonUtils.dipToPx(activity, 5);
		// Horizontal padding is twice the vertical: 10dp left and right, 5dp top and bottom.
		textView.setPadding(2 * padding, padding, 2 * padding, padding);
		return textView;
	}

}
