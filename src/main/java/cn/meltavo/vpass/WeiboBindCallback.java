/*
 * Handles the server's reply to a Weibo-based login or bind from WeiboBindActivity. On success it
 * saves the account and returns the result to the caller through setResult.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

final class WeiboBindCallback implements TaskCallback {
    final WeiboBindActivity activity;

    WeiboBindCallback(WeiboBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams params) {
        WeiboBindActivity.saveBoundAccount(activity);
        String message = "登录成功！";
        // An account that is already bound shows the platform's own success text, while a new
        // login also copies the returned user info.
        if(activity.alreadyBound)
            message = activity.successMessages[activity.weiboType];
        else
        {
            PassApi.applyUserInfo(activity, params);
        }
        activity.progressDialog.hide();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

        String name = null;
        if(params.has("name"))
            name = params.getString("name");

        // When the user came from login and the reply has no "name", AddUserInfoActivity is opened
        // with request code 1 and this activity stays open. Otherwise the activity finishes with
        // RESULT_OK and the platform index.
        if(activity.fromLogin && (name == null || name.length() <= 0)) {
            Intent intent = new Intent(activity, AddUserInfoActivity.class);
            activity.startActivityForResult(intent, 1);
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("weiboType", activity.weiboType);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public final void onFailure(String message) {
        activity.progressDialog.hide();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        // RESULT_CANCELED tells the caller that binding failed.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    @Override
    public final boolean isEnabled() {
        // For a new login only the dialog text changes here; the dialog is not shown by this call.
        if (!activity.alreadyBound)
            activity.progressDialog.setMessage("正在登录...");
        return true;
    }
}
