/*
 * Completes a pin update after the server accepts it. firstPin becomes the stored pin, so a null
 * firstPin turns protection off and any other value sets or changes it. Success and failure both
 * end with resetChangingPin.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.account.UserPrefs;

final class SetPinSaveCallback implements TaskCallback {
    final SetPinActivity activity;

    SetPinSaveCallback(SetPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams result) {
        this.activity.progressDialog.hide();
        UserPrefs.getInstance(this.activity);
        UserPrefs.setPin(this.activity.firstPin);
        this.activity.refreshPinState();
        this.activity.pinKeyboard.clear();
        // The stored pin decides which event is tracked and which toast is shown. When the screen
        // was opened from the cards list, a set or changed pin also returns RESULT_OK and closes
        // it.
        if (UserPrefs.getPin() == null) {
            this.activity.tracker.trackEvent("appointment_android", "select", "setpin_close", 1L);
            Toast.makeText(this.activity, "您已关闭密码保护！", Toast.LENGTH_SHORT).show();
        } else {
            this.activity.tracker.trackEvent("appointment_android", "select", "setpin_open", 1L);
            Toast.makeText(this.activity, this.activity.changingPin ? "密码修改成功！" : "密码设置成功！", Toast.LENGTH_SHORT).show();
            if (this.activity.fromCards) {
                this.activity.setResult(Activity.RESULT_OK);
                this.activity.finish();
            }
        }
        SetPinActivity.resetChangingPin(this.activity);
    }

    @Override
    public final void onFailure(String message) {
        // On failure the server message appears in the hint line in the alert colour rather than
        // as a toast.
        this.activity.progressDialog.hide();
        this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.alert_text));
        this.activity.hintView.setText(message);
        SetPinActivity.resetChangingPin(this.activity);
    }

    @Override
    public final boolean isEnabled() {
        this.activity.progressDialog.show();
        return true;
    }
}
