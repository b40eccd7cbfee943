/*
 * Confirm button handler for a settings dialog; pressing it calls SetActivity.unbindAndExit for
 * this activity, whatever button index is passed.
 */
package cn.meltavo.vpass;

import android.content.DialogInterface;

final class SetDialogConfirmListener implements DialogInterface.OnClickListener {
    final SetActivity activity;

    SetDialogConfirmListener(SetActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SetActivity.unbindAndExit(this.activity);
    }
}
