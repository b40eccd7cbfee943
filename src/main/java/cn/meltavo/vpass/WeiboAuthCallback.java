package cn.meltavo.vpass;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;


final class WeiboAuthCallback implements cn.meltavo.vpass.comp.WeiboAuthCallback {
    final WeiboBindActivity activity;

    WeiboAuthCallback(WeiboBindActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public final void onCancelled() {
        Log.d("WeiboBindActivity", "onAuthCancel=========>>>");
        activity.setResult(0);
        activity.finish();
    }

    @Override
    public final void onError(String error) {
        Log.d("WeiboBindActivity", "onAuthError=========>>>" + error);
        Toast.makeText(activity, "绑定失败！！", 0).show();

        activity.setResult(0);
        activity.finish();
    }

    @Override
    public final void onFailed(String error) {
        Log.d("WeiboBindActivity", "onRequestError=========>>>" + error);
    }

    @Override
    public final void onComplete() {
        Log.d("WeiboBindActivity", "onAuthFinished=========>>>");
        // Share-only mode only needs the authorization, so it skips the server login.
        if(activity.onlyShare)
        {
            WeiboBindActivity.saveBoundAccount(activity);
            Intent intent = new Intent();
            intent.putExtra("weiboType", activity.weiboType);
            activity.setResult(-1, intent);
            activity.finish();
        } else {
            new WeiboLoginTask(activity).execute(new String[] {""});
        }
    }
}
