/*
 * Warns with a toast when the new-password field loses focus holding fewer than six characters
 * after trimming; it only informs the user and leaves the text and focus as they are.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Toast;

// 检查密码是否为6位
final class PasswordLengthFocusListener implements OnFocusChangeListener {
	final AccountPwdActivity accountPwdActivity;

	PasswordLengthFocusListener(AccountPwdActivity accountPwdActivity) {
		this.accountPwdActivity = accountPwdActivity;
	}

	@Override
	public final void onFocusChange(View paramView, boolean hasFocus) {
		if ((!hasFocus) && (this.accountPwdActivity.newPwdInput.getEditableText().toString().trim().length() < 6))
			Toast.makeText(accountPwdActivity, "密码不足6位，请重新设置！", Toast.LENGTH_SHORT).show();
	}
}
