package cn.meltavo.vpass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Twelve keys in three columns: 1 to 9, then ".", "0", and a disabled last key.
 */
final class NumberKeypadAdapter extends BaseAdapter {
	final CardsActivity activity;
	
	NumberKeypadAdapter(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
        // Four rows of three.
        return 12;
    }

	@Override
	public final Object getItem(int position) {
        // Keys have no items; clicks are routed by position.
        return null;
    }

	@Override
	public final long getItemId(int position) {
        return position;
    }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated only when there is none to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.offline_stamp_item, null);

        TextView textView = (TextView) convertView;
        // The middle column, positions 1, 4, 7 and 10, gets the middle-key background.
        if ((position + 1) % 3 == 2)
            textView.setBackgroundResource(R.drawable.selector_btn_keyboard_m);

        // NumberKeyClickListener relies on this layout: positions below 9 are digits 1 to 9, and 9
        // is the dot.
        if (position < 9)
            textView.setText(String.valueOf(position + 1));
        else if (position == 9)
            textView.setText(".");
        else if (position == 10)
            textView.setText("0");
        else
            textView.setBackgroundResource(R.drawable.btn_keyboard_disable);

        return convertView;
    }
}
