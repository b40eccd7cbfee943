package cn.meltavo.vpass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Twelve keys in three columns: 1 to 9, then ".", "0", and a disabled last key.
 */
final class KeypadAdapter2 extends BaseAdapter {
	final CardsActivity activity;
	
	KeypadAdapter2(CardsActivity cardsactivity) {
		super();
		activity = cardsactivity;
	}

	@Override
	public final int getCount() {
        return 12;
    }

	@Override
	public final Object getItem(int i) {
        return null;
    }

	@Override
	public final long getItemId(int i) {
        return i;
    }

	@Override
	public final View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.offline_stamp_item, null);

        TextView textview = (TextView) view;
        // The middle column, positions 1, 4, 7 and 10, gets the middle-key background.
        if ((i + 1) % 3 == 2)
            textview.setBackgroundResource(R.drawable.selector_btn_keyboard_m);

        if (i < 9)
            textview.setText(String.valueOf(i + 1));
        else if (i == 9)
            textview.setText(".");
        else if (i == 10)
            textview.setText("0");
        else
            textview.setBackgroundResource(R.drawable.btn_keyboard_disable);

        return view;
    }
}
