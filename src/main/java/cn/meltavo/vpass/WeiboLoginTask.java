/*
 * Runs after third-party authorization in WeiboBindActivity. doInBackground reads the uid and
 * nickname through bindHelper. onPostExecute then does one of three things: it finishes with the
 * bound account, it sends a loginFromOpenUid request, or it reports failure. The progress dialog
 * is shown in onPreExecute, hidden on the failure path, and left showing on the request path. The
 * activity's openUid and screenName fields carry the data from the background thread to the UI
 * thread.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;

import org.json.JSONException;
import org.json.JSONObject;

final class WeiboLoginTask extends AsyncTask {
    final WeiboBindActivity activity;

    WeiboLoginTask(WeiboBindActivity activity) {
        this.activity = activity;
    }

    /**
     * This runs off the UI thread. It sets the open uid and the nickname, shown as the
     * screen name. A null uid clears that platform's stored account.
     */
    private String loadUserName() {
        String userId = activity.bindHelper.getUid();
        if(userId != null) {
            activity.openUid = userId;
            JSONObject userInfo = activity.bindHelper.getUserInfo();
            try {
                if(userInfo != null)
                {
                    String nickName = null;
                    // Each platform stores the nickname under a different key. An unmatched type
                    // leaves nickName null and screenName unchanged. A missing key does the same,
                    // because its JSONException is ignored.
                    switch(activity.weiboType)
                    {
                    case 1: //qq
                        activity.tracker.trackEvent("appointment_android", "select", "weibo_bind_qq", 1L);
                        nickName = userInfo.getString("nickname");
                        break;
                    case 0: //sina
                        activity.tracker.trackEvent("appointment_android", "select", "weibo_bind_sina", 1L);
                        nickName = userInfo.getString("screen_name");
                        break;
                    case 2: //renren
                        activity.tracker.trackEvent("appointment_android", "select", "weibo_bind_renren", 1L);
                        nickName = userInfo.getString("name");
                        break;
                    }
                    if(nickName != null)
                        activity.screenName = nickName;
                }
            } catch (JSONException e) {
            }
        }
        else {
            UserPrefs.getInstance(activity).clearAccount(activity.weiboType);
        }
        return userId;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return loadUserName();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String openUid = (String) result;
        Intent intent = new Intent();
        intent.putExtra("weiboType", activity.weiboType);
        if(openUid != null)
        {
            // An account that is already bound needs no server call: it is saved and returned at
            // once with RESULT_OK.
            if(activity.alreadyBound)
            {
                WeiboBindActivity.saveBoundAccount(activity);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                Toast.makeText(activity, activity.successMessages[activity.weiboType], Toast.LENGTH_SHORT).show();
            }
            else{
                RequestParams params = new RequestParams();
                params.put("openUid", openUid);
                // The server is asked to log in by open uid. appCode is the platform name at index
                // weiboType, and nickName is added only when a screen name is known.
                params.put("appCode", activity.platformNames[activity.weiboType]);
                if(activity.screenName != null)
                    params.put("nickName", activity.screenName);
                PassApi.execute(activity, params, "loginFromOpenUid", activity.bindListener);
            }
        }
        else{
            // A null uid means no account came back: the caller gets RESULT_CANCELED, with
            // "weiboType" still in the intent.
            activity.progressDialog.hide();
            Toast.makeText(activity, "绑定失败！！", Toast.LENGTH_SHORT).show();
            activity.setResult(Activity.RESULT_CANCELED, intent);
            activity.finish();
        }
    }

    @Override
    protected final void onPreExecute() {
        activity.progressDialog.show();
    }
}
