/*
 * Keeps the character counter in clearView current as the feedback text changes, measured against
 * a 200-character limit.
 */
package cn.meltavo.vpass;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

final class FeedbackTextWatcher implements TextWatcher {
	final FeedbackActivity activity;

	FeedbackTextWatcher(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Length is taken from the whole input, not from the changed span. Within the limit the
		// counter shows characters left in gray, so 150 typed shows 50. Past the limit it shows
		// the overflow in red, so 230 typed shows 30.
		int count = this.activity.contentInput.getText().toString().length();
		int leftCount = 0;
		if (count <= 200) {
			leftCount = 200 - count;
			this.activity.clearView.setTextColor(this.activity.getResources()
					.getColor(R.color.gray));
			if (!this.activity.sendButton.isEnabled()) {
				this.activity.sendButton.setEnabled(true);
			}
		} else {
			leftCount = count - 200;
			this.activity.clearView.setTextColor(Color.RED);
		}
		this.activity.clearView.setText(String.valueOf(leftCount));
	}
}
