/*
 * Warns with a toast when the password field loses focus holding fewer than 6 characters after
 * trimming; for example "ab12 " counts as 4. The input itself is not blocked.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.Toast;

final class PasswordFocusListener implements View.OnFocusChangeListener {
    final AccountActivity activity;

    PasswordFocusListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && this.activity.pwdInput.getEditableText().toString().trim().length() < 6) {
            Toast.makeText(this.activity, "密码不足6位，请重新设置！", Toast.LENGTH_SHORT).show();
        }
    }
}
