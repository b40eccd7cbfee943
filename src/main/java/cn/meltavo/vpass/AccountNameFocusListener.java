/*
 * Checks the account name when its input field loses focus during first setup. The name is kept in
 * the activity's loginName only if it has at least six characters after trimming and matches
 * loginNamePattern; otherwise loginName is reset to null and a toast asks for re-entry.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Toast;

// 输入账号名的域失去焦点时候的回调函数
final class AccountNameFocusListener implements OnFocusChangeListener {
	final AccountActivity accountActivity;

	AccountNameFocusListener(AccountActivity accountActivity) {
		this.accountActivity = accountActivity;
	}

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		// When focus is gained, or outside first setup, nothing is read, so loginName keeps its
		// last value.
		if (!hasFocus && accountActivity.isFirstSetup) {
			accountActivity.loginName = accountActivity.accountInput.getText().toString();
			if (accountActivity.loginName == null || accountActivity.loginName.trim().length() < 6) {
				accountActivity.loginName = null;
				Toast.makeText(accountActivity, "账号名字符数不足6位，请重新输入！", Toast.LENGTH_SHORT).show();
			} else if (!accountActivity.loginName.matches(accountActivity.loginNamePattern)) {
				accountActivity.loginName = null;
				Toast.makeText(accountActivity, "请输入正确的账号名！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
