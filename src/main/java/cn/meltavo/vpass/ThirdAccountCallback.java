/*
 * Handles the unbind request for ThirdAccountActivity. isEnabled shows the progress dialog,
 * success hides it and calls unbindWeibo, and failure clears the pending type and shows the
 * server's message.
 */
package cn.meltavo.vpass;

import android.content.Intent;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class ThirdAccountCallback implements TaskCallback {
    final ThirdAccountActivity activity;

    ThirdAccountCallback(ThirdAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams params) {
        activity.progressDialog.hide();
        activity.unbindWeibo();
    }

    @Override
    public final void onFailure(String message) {
        activity.progressDialog.hide();
        ThirdAccountActivity.clearPendingWeiboType(activity);
        // The "onlyone:" marker is searched case-insensitively but cut from the original text. For
        // example, "x OnlyOne:keep one" shows "keep one", opens AccountActivity and closes this
        // screen.
        int index = message.toLowerCase().indexOf("onlyone:");
        if(index >= 0)
        {
            message = message.substring(index + "onlyone:".length());
            activity.startActivity(new Intent(activity, AccountActivity.class));
            activity.finish();
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final boolean isEnabled() {
        activity.progressDialog.show();
        return true;
    }
}
