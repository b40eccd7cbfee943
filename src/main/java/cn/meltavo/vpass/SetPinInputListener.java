/*
 * Runs the pin-entry steps for the pin screen, keeping progress in the activity's secondPin and
 * firstPin fields. In change mode the old pin is checked first, then the new pin is entered twice.
 * Without a stored pin, a new one is entered twice. With a stored pin and no change mode, entering
 * it turns protection off. Each completed path sends the result to the server through
 * updateUserProfile with pinCallback.
 */
package cn.meltavo.vpass;

import android.graphics.Color;
import android.widget.Toast;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.PinListener;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.vo.User;

final class SetPinInputListener implements PinListener {
    final SetPinActivity activity;

    SetPinInputListener(SetPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPinEntered(String pin) {
        if (pin != null) {
            if (this.activity.changingPin) {
                // A non-null secondPin means the old pin was already confirmed; a wrong old pin
                // leaves it null, so the next entry is checked again.
                if (this.activity.secondPin == null) {
                    UserPrefs.getInstance(this.activity);
                    if (pin.equals(UserPrefs.getPin())) {
                        this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.sys_green));
                        this.activity.hintView.setText("请输入新密码");
                        this.activity.secondPin = pin;
                        return;
                    }
                    this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.alert_text));
                    this.activity.hintView.setText("密码错误！请重新输入。");
                } else if (this.activity.firstPin == null) {
                    this.activity.firstPin = pin;
                    this.activity.hintView.setTextColor(Color.WHITE);
                    this.activity.hintView.setText("请再输入一次新密码");
                } else if (this.activity.firstPin.equals(pin)) {
                    User user = UserPrefs.getInstance(this.activity).getUser();
                    PassApi.updateUserProfile(this.activity, user.userName, user.gender, user.birthday, this.activity.firstPin, this.activity.pinCallback);
                } else {
                    this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.alert_text));
                    this.activity.hintView.setText("密码不一致！请重新输入。");
                }
            } else {
                UserPrefs.getInstance(this.activity);
                if (UserPrefs.getPin() == null) {
                    // Same two-entry flow as a change, without the old-pin step.
                    if (this.activity.firstPin == null) {
                        this.activity.firstPin = pin;
                        this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.sys_green));
                        this.activity.hintView.setText("请再输入一次");
                    } else if (this.activity.firstPin.equals(pin)) {
                        User user = UserPrefs.getInstance(this.activity).getUser();
                        PassApi.updateUserProfile(this.activity, user.userName, user.gender, user.birthday, this.activity.firstPin, this.activity.pinCallback);
                    } else {
                        this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.alert_text));
                        this.activity.hintView.setText("密码不一致！请重新输入。");
                    }
                } else if (pin.equals(UserPrefs.getPin())) {
                    this.activity.firstPin = null;
                    UserPrefs.setPin(null);
                    User user = UserPrefs.getInstance(this.activity).getUser();
                    PassApi.updateUserProfile(this.activity, user.userName, user.gender, user.birthday, "", this.activity.pinCallback);
                } else {
                    this.activity.hintView.setTextColor(this.activity.getResources().getColor(R.color.alert_text));
                    this.activity.hintView.setText("密码错误！请重新输入。");
                }
            }
        }
    }

    @Override
    public final void onDismiss() {
        // Clearing secondPin makes the next change attempt start again with the old-pin check.
        this.activity.secondPin = null;
    }

    @Override
    public final void onCancel() {
        // Cancel only reacts when the keyboard holds part of a pin. With no stored pin it asks the
        // user to set one; otherwise it opens dialog 1.
        if (this.activity.pinKeyboard.pin != null && this.activity.pinKeyboard.pin.length() > 0) {
            UserPrefs.getInstance(this.activity);
            if (UserPrefs.getPin() == null) {
                Toast.makeText(this.activity, "请设置密码！", Toast.LENGTH_SHORT).show();
            } else {
                this.activity.showDialog(1);
            }
        }
    }
}
