/*
 * Reacts to third-party authorization in WeiboBindActivity. Cancel and error finish the activity
 * with RESULT_CANCELED. Completion either returns the bound account directly or starts
 * WeiboLoginTask to log in with it.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.meltavo.vpass.comp.WeiboAuthCallback;


final class WeiboBindAuthCallback implements WeiboAuthCallback {
    final WeiboBindActivity activity;

    WeiboBindAuthCallback(WeiboBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancelled() {
        Log.d("WeiboBindActivity", "onAuthCancel=========>>>");
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    @Override
    public final void onError(String error) {
        Log.d("WeiboBindActivity", "onAuthError=========>>>" + error);
        Toast.makeText(activity, "绑定失败！！", Toast.LENGTH_SHORT).show();

        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    @Override
    public final void onFailed(String error) {
        // Only logs, so the activity stays open.
        Log.d("WeiboBindActivity", "onRequestError=========>>>" + error);
    }

    @Override
    public final void onComplete() {
        Log.d("WeiboBindActivity", "onAuthFinished=========>>>");
        // In share-only mode the account is saved and handed back as "weiboType" with RESULT_OK,
        // with no server login.
        if(activity.onlyShare)
        {
            WeiboBindActivity.saveBoundAccount(activity);
            Intent intent = new Intent();
            intent.putExtra("weiboType", activity.weiboType);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            // Otherwise WeiboLoginTask reads the uid off the UI thread and then performs the
            // login.
            new WeiboLoginTask(activity).execute(new String[] {""});
        }
    }
}
