/*
 * Rates the password being typed by how many of three character classes it contains (digits, ASCII
 * letters, and anything else) and shows the matching strength icon after every edit.
 */
package cn.meltavo.vpass;

import android.text.Editable;
import android.text.TextWatcher;

// 设置密码的强度判断函数。
final class AccountPwdStrengthWatcher implements TextWatcher {
	final AccountPwdActivity accountPwdActivity;

	AccountPwdStrengthWatcher(AccountPwdActivity accountPwdActivity) {
		this.accountPwdActivity = accountPwdActivity;
	}

	@Override
	public final void afterTextChanged(Editable editable) {

		char[] chars = editable.toString().toCharArray();
		boolean hasDigit = false, hasLetters = false, hasOther = false;
		for (char ch : chars) {
			if (ch >= '0' && ch <= '9') {
				hasDigit = true;
			} else if (ch >= 'a' && ch <= 'z') {
				hasLetters = true;
			} else if (ch >= 'A' && ch <= 'Z') {
				hasLetters = true;
			} else {
				hasOther = true;
			}
		}
		// index counts the classes present, 0 to 3, and picks from strengthIcons, which therefore
		// needs at least four entries; an empty password gives 0, and "abc123" gives 2, while
		// non-ASCII letters count as other.
		int index = 0;
		if (hasDigit) {
			index++;
		}
		if (hasLetters) {
			index++;
		}
		if (hasOther) {
			index++;
		}
		accountPwdActivity.strengthIcon.setBackgroundResource(accountPwdActivity.strengthIcons[index]);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
