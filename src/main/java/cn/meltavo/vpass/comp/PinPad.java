package cn.meltavo.vpass.comp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A four-digit PIN pad in a dialog: a prompt, four dots and keys 1-9, the label key, 0 and delete.
 * The digits entered so far stay in pin until the next entry starts.
 */
public final class PinPad implements View.OnClickListener {
	/**
	 * Sets both how many dots are drawn and when onPinEntered fires.
	 */
	public static final int PIN_LENGTH = 4;

	private final Context context;
	private PinListener listener;
	private PinDialog dialog;
	private TextView promptView;
	private TextView dotsView;
	/** The text of the key left of 0, such as a "forgot" hint; empty hides it. */
	public String label = "";
	/**
	 * Set to key 9 by createDialog and null until then; showDots writes label into it.
	 */
	public TextView labelView;
	/** The digits entered. */
	public String pin = "";
	/**
	 * True once PIN_LENGTH digits are in, so the full pin stays readable until the next key other
	 * than the label key starts a fresh one.
	 */
	private boolean entered;

	public PinPad(Context context) {
		this.context = context;
	}

	public PinPad setListener(PinListener listener) {
		this.listener = listener;
		return this;
	}

	public TextView getPromptView() {
		return promptView;
	}

	/**
	 * Builds a new view tree and dialog on each call; cancelling the dialog, by back or otherwise,
	 * reaches the listener as onCancel.
	 */
	public PinDialog createDialog() {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		content.setPadding(16, 16, 16, 16);
		promptView = new TextView(context);
		promptView.setGravity(Gravity.CENTER);
		promptView.setTextColor(Color.BLACK);
		content.addView(promptView);
		dotsView = new TextView(context);
		dotsView.setGravity(Gravity.CENTER);
		dotsView.setTextColor(Color.BLACK);
		dotsView.setTextSize(24);
		content.addView(dotsView);
		GridLayout keys = new GridLayout(context);
		keys.setColumnCount(3);
		// Tags 0-8 are the digits 1-9, 9 the label key, 10 the digit 0 and 11 delete; onClick maps
		// them back.
		for (int i = 0; i < 12; i++) {
			Button key = new Button(context);
			key.setTag(Integer.valueOf(i));
			key.setOnClickListener(this);
			if (i < 9)
				key.setText(String.valueOf(i + 1));
			else if (i == 9)
				labelView = key;
			else if (i == 10)
				key.setText("0");
			else
				key.setText("\u5220\u9664");
			keys.addView(key);
		}
		content.addView(keys);
		dialog = new PinDialog(context, content);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				if (listener != null)
					listener.onCancel();
			}
		});
		// Draws one mark per place for any digits already in pin, and the label text.
		showDots();
		return dialog;
	}

	private void showDots() {
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < PIN_LENGTH; i++)
			dots.append(i < pin.length() ? '\u25cf' : '\u25cb');
		dotsView.setText(dots);
		labelView.setText(label);
	}

	@Override
	public void onClick(View key) {
		int index = ((Integer) key.getTag()).intValue();
		// The label key never changes pin; with an empty label it does nothing.
		if (index == 9) {
			if (label != null && label.length() > 0 && listener != null)
				listener.onCancel();
			return;
		}
		// After a full entry, delete also starts over: the pin is emptied and then there is
		// nothing left to remove.
		if (entered) {
			pin = "";
			entered = false;
		}
		if (index == 11) {
			if (pin.length() > 0)
				pin = pin.substring(0, pin.length() - 1);
		} else if (pin.length() < PIN_LENGTH) {
			pin += index == 10 ? "0" : String.valueOf(index + 1);
		}
		showDots();
		// Reached only by the fourth digit, since the key after a full pin clears it first.
		if (pin.length() == PIN_LENGTH) {
			entered = true;
			if (listener != null)
				listener.onPinEntered(pin);
		}
	}

	/** Forgets the digits entered. */
	public void clear() {
		pin = "";
		entered = false;
		if (dotsView != null)
			showDots();
	}

	/**
	 * Dismisses only a showing dialog, but always clears the digits and tells the listener.
	 */
	public void dismissAndReset() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		clear();
		if (listener != null)
			listener.onDismiss();
	}
}
