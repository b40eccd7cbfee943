/*
 * Passes the outcome of a verification request to ZenvaVanManager: a success result goes to
 * handleResult, a failure becomes a listener error, and isEnabled readies the manager before the
 * request.
 */
package cn.meltavo.vpass;

import android.util.Log;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.CommAsyncTask;
import cn.meltavo.vpass.comp.TaskCallback;

final class ManagerCallback implements TaskCallback {
    final ZenvaVanManager manager;

    ManagerCallback(ZenvaVanManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(RequestParams data) {
        manager.handleResult(data);
    }

    @Override
    public final void onFailure(String error) {
        Log.d("ZenvaVanSDK", error);
        manager.hasCachedData = false;
        // Strips the failure prefix so only the reason after it is reported, e.g. "操作失败：X" becomes
        // "X".
        if(error.contains("操作失败："))
            error = error.substring("操作失败：".length());
        String msg = null;
        // Code 7 carries the server's reason; a network-error message or no connection gives code
        // 4 with a fixed prompt instead.
        if(!error.contains("网络错误") && CommAsyncTask.isNetworkAvailable(manager.activity))
        {
            msg = error;
            manager.notifyListener(7, msg);
        }
        else {
            msg = "当前没有可用网络连接，请检查手机设置！";
            manager.notifyListener(4, msg);
        }
    }

    @Override
    public final boolean isEnabled() {
        if(manager.listener != null)
            manager.listener.onVerifying();
        manager.stopStampThread();
        manager.plugin.pause();
        return true;
    }
}
