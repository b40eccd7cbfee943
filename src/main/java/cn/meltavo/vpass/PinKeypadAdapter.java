/*
 * Supplies the twelve keys of the PIN keypad, read as a 3×4 grid: digits 1–9, then a
 * forgot-password key, 0, and a delete icon. These positions match the ones the keypad click
 * handling acts on.
 */
package cn.meltavo.vpass;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class PinKeypadAdapter extends BaseAdapter {
	private final CardsActivity activity;

	PinKeypadAdapter(CardsActivity activity) {
		this.activity = activity;
	}

	public int getCount() {
		return 12;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(
						R.layout.offline_stamp_item, null));

		// Positions 1, 4, 7 and 10 form the middle column and get the middle-key background.
		if ((position + 1) % 3 == 2) {
			textView.setBackgroundResource(R.drawable.selector_btn_keyboard_m);
		}
		if (position < 9) {
			textView.setText(String.valueOf(position + 1));
		} else if (position == 9) {
			textView.setTextSize(14f);
			textView.setText("忘记密码？");
		} else if (position == 10) {
			textView.setText("0");
		} else {
			// The single "d" is only a placeholder that the ImageSpan draws the delete icon over.
			SpannableStringBuilder builder = new SpannableStringBuilder("d");
			builder.setSpan(new ImageSpan(activity, R.drawable.selector_pin_del), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(builder);
		}

		return textView;
	}

}
