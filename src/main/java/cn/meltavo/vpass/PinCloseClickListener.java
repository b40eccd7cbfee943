/*
 * Dialog button handler on the pin screen that only sets the "setpin_second" preference to true;
 * getInstance is called before the static setter.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

import cn.meltavo.vpass.account.UserPrefs;

final class PinCloseClickListener implements DialogInterface.OnClickListener {
    final SetPinActivity activity;

    PinCloseClickListener(SetPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        UserPrefs.getInstance(this.activity);
        UserPrefs.setBoolean("setpin_second", true);
    }
}
