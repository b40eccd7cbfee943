package cn.meltavo.vpass;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class WeiboLoginTask extends AsyncTask {
    final WeiboBindActivity activity;

    WeiboLoginTask(WeiboBindActivity activity1) {
        super();
        activity = activity1;
    }

    /**
     * This runs off the UI thread. tokenSecret holds the open uid, and accessToken holds the
     * nickname. A null uid clears that platform's stored account.
     */
    private String loadUserName() {
        String userId = activity.bindHelper.getTokenUrl();
        if(userId != null) {
            activity.tokenSecret = userId;
            JSONObject userInfo = activity.bindHelper.buildParams();
            try {
                if(userInfo != null)
                {
                    String nickName = null;
                    // The index of weiboType must match platformNames and successMessages: 0 sina,
                    // 1 qq, 2 renren.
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
                        activity.accessToken = nickName;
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
    protected final Object doInBackground(Object aobj[]) {
        return loadUserName();
    }

    @Override
    protected final void onPostExecute(Object obj1) {
        String openUid = (String)obj1;
        Intent intent = new Intent();
        intent.putExtra("weiboType", activity.weiboType);
        // A new binding continues by logging in on the server with the open uid. Its result comes
        // to bindListener.
        if(openUid != null)
        {
            if(activity.alreadyBound)
            {
                WeiboBindActivity.saveBoundAccount(activity);
                intent = new Intent();
                intent.putExtra("weiboType", activity.weiboType);
                activity.setResult(-1, intent);
                activity.finish();
                Toast.makeText(activity, activity.successMessages[activity.weiboType], 0).show();
            }
            else{
                String appCode = activity.platformNames[activity.weiboType];
                String nickName = activity.accessToken;
                TaskCallback callbacker = activity.bindListener;
                RequestParams params = new RequestParams();
                params.put("openUid", openUid);
                params.put("appCode", appCode);
                if(nickName != null)
                    params.put("nickName", nickName);
                PassApi.execute2(activity, params, "loginFromOpenUid", callbacker);
            }
        }
        else{
            activity.progressDialog.hide();
            Toast.makeText(activity, "绑定失败！！", 0).show();
            activity.setResult(0, intent);
            activity.finish();
        }
    }

    @Override
    protected final void onPreExecute() {
        activity.progressDialog.show();
    }
}
