/*
 * Drives the login request's progress dialog and outcome: the dialog shows when the request starts
 * and hides on either result. On success the returned user info is applied, then the screen either
 * asks for a profile name or closes.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

final class LoginVPassCallback implements TaskCallback {
    final LoginVPassActivity activity;

    LoginVPassCallback(LoginVPassActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams result) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, "登录成功！", Toast.LENGTH_SHORT).show();
        PassApi.applyUserInfo(this.activity, result);
        String uname = result.getString("name");
        // A missing or empty name opens the add-info screen with request code 1 and leaves this
        // screen open instead of finishing.
        if (uname == null || uname.length() <= 0) {
            this.activity.startActivityForResult(new Intent(this.activity, AddUserInfoActivity.class), 1);
            return;
        }
        // RESULT_OK tells the caller the login completed.
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    @Override
    public final void onFailure(String message) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final boolean isEnabled() {
        this.activity.progressDialog.show();
        return true;
    }
}
