package cn.meltavo.vpass;

import android.text.Editable;
import android.text.TextWatcher;

final class PasswordStrengthWatcher implements TextWatcher {
	final AccountActivity activity;

	PasswordStrengthWatcher (AccountActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public final void afterTextChanged (Editable pEditable) {
		char[] chars = pEditable.toString().toCharArray();
		int hasNumbers = 0;
		int hasCases = 0;
		int hasSymbols = 0;

		for (char c : chars) {
			if ((c >= 48) && (c <= 57)) {
				hasNumbers = 1;
			} else if ((c >= 'a') && (c <= 'z')) {
				hasCases = 1;
			} else if ((c >= 'A') && (c <= 'Z')) {
				hasCases = 1;
			} else {
				hasSymbols = 1;
			}
		}

		this.activity.strengthIcon.setBackgroundResource(this.activity.strengthIcons[hasSymbols + (hasNumbers + hasCases)]);
	}

	@Override
	public final void beforeTextChanged (CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
	}

	@Override
	public final void onTextChanged (CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
	}
}
