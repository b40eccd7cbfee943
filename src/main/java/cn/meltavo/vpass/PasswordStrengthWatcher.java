/*
 * Shows a password-strength icon, recomputed after each edit from which character classes the text
 * contains.
 */
package cn.meltavo.vpass;

import android.text.Editable;
import android.text.TextWatcher;

final class PasswordStrengthWatcher implements TextWatcher {
	final AccountActivity activity;

	PasswordStrengthWatcher (AccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged (Editable editable) {
		char[] chars = editable.toString().toCharArray();
		int hasNumbers = 0;
		int hasCases = 0;
		int hasSymbols = 0;

		// Digits, ASCII letters of either case, and everything else (including spaces and
		// non-ASCII letters) each set one flag.
		for (char c : chars) {
			if ((c >= '0') && (c <= '9')) {
				hasNumbers = 1;
			} else if ((c >= 'a') && (c <= 'z')) {
				hasCases = 1;
			} else if ((c >= 'A') && (c <= 'Z')) {
				hasCases = 1;
			} else {
				hasSymbols = 1;
			}
		}

		// The icon index is the number of classes present, 0 to 3, so strengthIcons needs four
		// entries; for example, "abc1" gives 2 and empty text gives 0.
		this.activity.strengthIcon.setBackgroundResource(this.activity.strengthIcons[hasSymbols + (hasNumbers + hasCases)]);
	}

	@Override
	public final void beforeTextChanged (CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged (CharSequence s, int start, int before, int count) {
	}
}
