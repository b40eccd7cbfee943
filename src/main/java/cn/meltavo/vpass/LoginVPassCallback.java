package cn.meltavo.vpass;

import android.content.Intent;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

/**
 * Callback for the login request; on success it decides between the profile screen and returning
 * to the caller.
 */
final class LoginVPassCallback implements TaskCallback {
    final LoginVPassActivity activity;

    LoginVPassCallback(LoginVPassActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams result) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, "登录成功！", 0).show();
        // User info is applied before the name check, so it is stored even when the profile screen
        // follows.
        PassApi.applyUserInfo(this.activity, result);
        String uname = result.getString("name");
        // A null or empty name counts as an incomplete profile and opens the profile screen with
        // request code 1 instead of finishing.
        if (uname == null || uname.length() <= 0) {
            this.activity.startActivityForResult(new Intent(this.activity, AddUserInfoActivity.class), 1);
            return;
        }
        // -1 is Activity.RESULT_OK, telling the caller the login completed.
        this.activity.setResult(-1);
        this.activity.finish();
    }

    @Override
    public final void onFailure(String message) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, message, 0).show();
    }

    @Override
    public final boolean isEnabled() {
        this.activity.progressDialog.show();
        return true;
    }
}
