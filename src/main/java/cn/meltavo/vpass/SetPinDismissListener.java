/*
 * When the pin dialog is dismissed, clears the pin keyboard and then refreshes the activity's pin
 * state, so no partial entry remains.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

final class SetPinDismissListener implements DialogInterface.OnDismissListener {
    final SetPinActivity activity;

    SetPinDismissListener(SetPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.pinKeyboard.clear();
        this.activity.refreshPinState();
    }
}
