package cn.meltavo.vpass;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Feeds keypad taps into pinPanelBuffer and the dot grid; ignores every tap while a check is pending.
 */
final class PinKeyClickListener implements AdapterView.OnItemClickListener {
	private final CardsActivity activity;

	PinKeyClickListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(
			@SuppressWarnings("rawtypes") AdapterView adapterView, View view,
			int position, long id) {
		// While sending is set, every tap is ignored, delete included.
		if (!activity.sending) {
			// Position p enters digit p + 1, so position 0 is "1".
			if (position < 9) {
				// Modulo keeps the child index in 0..3 even if pinLength goes past 4.
				int pos = activity.pinLength % 4;
				TextView child = (TextView) activity.pinGridView.getChildAt(pos);
				child.setText("*");
				activity.pinPanelBuffer.append(String.valueOf(position + 1));
				++activity.pinLength;
			} else if (position == 9) {
				// 忘记密码
				activity.clearPinInput();
				// The entry is cleared before the dialog is shown.
				activity.showDialog(5);
			} else if (position == 10) {
				// Digit 0 sits at position 10 and is handled the same way as 1 to 9.
				int pos = activity.pinLength % 4;
				TextView child = (TextView) activity.pinGridView.getChildAt(pos);
				child.setText("*");
				activity.pinPanelBuffer.append("0");
				++activity.pinLength;
			} else if (position == 11) {
				// Works from the buffer length, so a tap on an empty buffer does nothing.
				int pinSize = activity.pinPanelBuffer.length();
				if (pinSize > 0) {
					activity.pinPanelBuffer.deleteCharAt(pinSize - 1);
					// Guards pinLength from going negative; the cleared dot is the one the last
					// digit filled.
					if (activity.pinLength > 0) {
						--activity.pinLength;
					}
					// After the decrement this is the last filled dot: pinLength 3 becomes 2 and
					// clears child 2.
					int pos = activity.pinLength % 4;
					TextView child = (TextView) activity.pinGridView
							.getChildAt(pos);
					child.setText("");
				}
			}
			// check pin
			if (activity.pinLength == 4 && activity.pinPanelBuffer.length() == 4) {
				// Set before posting so further taps are ignored during the 600ms delay.
				activity.sending = true;
				// delay to check
				activity.handler.postDelayed(activity.pinCheckTask, 600);
			}

		}
	}
}
