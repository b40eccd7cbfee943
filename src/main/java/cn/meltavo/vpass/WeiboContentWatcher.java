/*
 * Updates the remaining-character counter of the share text on every change, against a
 * 140-character limit, reading the whole field rather than only the changed span.
 */
package cn.meltavo.vpass;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

// 输入文本的回调函数
final class WeiboContentWatcher implements TextWatcher {
	final WeiboShareActivity weiboShareActivity;

	WeiboContentWatcher(WeiboShareActivity weiboShareActivity) {
		this.weiboShareActivity = weiboShareActivity;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		int count = this.weiboShareActivity.editText.getText().toString().length();
		// Within the limit, the counter shows the characters left in gray and re-enables
		// sendButton. Over it, the counter shows the excess in red: 150 characters shows 10. The
		// button is not disabled here.
		if (count <= 140) {
			count = 140 - count;
			this.weiboShareActivity.textLimitView.setTextColor(
					this.weiboShareActivity.getResources().getColor(R.color.gray));

			if (!this.weiboShareActivity.sendButton.isEnabled())
				this.weiboShareActivity.sendButton.setEnabled(true);
		} else {
			count -= 140;
			this.weiboShareActivity.textLimitView.setTextColor(Color.RED);
		}
		this.weiboShareActivity.textLimitView.setText(String.valueOf(count));
	}
}
