/*
 * Dialog button handler on the pin screen that opens the password-recovery activity for a result
 * with request code 0, whichever button index is passed.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;
import android.content.Intent;

final class ForgotPinClickListener implements DialogInterface.OnClickListener {
    final SetPinActivity activity;

    ForgotPinClickListener(SetPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.startActivityForResult(new Intent(this.activity, ForgetPwdActivity.class), 0);
    }
}
