/*
 * Tracks the request that sends a verification code, using the login screen's progress dialog: it
 * is labelled and shown when the request starts and hidden on either result. Success only confirms
 * with a toast that the code was sent; failure shows the server message.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class MobileLoginCallback implements TaskCallback {
    final LoginMobileActivity activity;

    MobileLoginCallback(LoginMobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams params) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, "验证码已发送，请注意查收！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onFailure(String message) {
        this.activity.progressDialog.hide();
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final boolean isEnabled() {
        this.activity.progressDialog.setMessage("正在获取验证码...");
        this.activity.progressDialog.show();
        return true;
    }
}
