/*
 * Loads pages of messages into the message list and keeps a cached copy. Before the request,
 * isEnabled checks for a logged-in user, restores cached messages and shows a first-load dialog.
 * On success the page replaces or extends the list, depending on the pull layout's state, and the
 * combined list is saved back to the cache. Every success ends by switching between the empty
 * notice and the list.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.vo.Message;

import java.util.ArrayList;

final class MsgsLoadCallback implements TaskCallback {
    final MsgsActivity activity;

    MsgsLoadCallback(MsgsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(RequestParams result) {
        if (result != null) {
            int msgSize = result.getInt("size");
            if (msgSize > 0) {
                Object[] msgs = (Object[]) result.get("messageArray");
                if (msgs != null) {
                    Message msg;
                    RequestParams msgParams;
                    RequestParams addParams;
                    // Pull layout state 0 replaces the list, clearing messages and the unread
                    // count; any other state appends the new page to what is already shown.
                    if (this.activity.pullLayout.getState() == 0) {
                        this.activity.messages.clear();
                        this.activity.unreadCount = 0;
                    }
                    ArrayList<Message> list = new ArrayList<>();
                    // An entry's optional addParams supplies passId and code, which stay unset
                    // without it. Each unread entry (status 0) raises unreadCount by one.
                    for (Object msgObj : msgs) {
                        msgParams = (RequestParams) msgObj;
                        msg = new Message();
                        msg.id = msgParams.getString("_id");
                        msg.status = msgParams.getInt("status");
                        msg.time = msgParams.getLong("time");
                        msg.type = msgParams.getInt("type");
                        msg.body = msgParams.getString("messageBody");
                        addParams = msgParams.has("addParams") ? (RequestParams) msgParams.get("addParams") : null;
                        if (addParams != null) {
                            msg.passId = addParams.has("passId") ? addParams.getString("passId") : null;
                            msg.code = addParams.has("code") ? addParams.getString("code") : null;
                        }
                        if (msg.status == 0) {
                            this.activity.unreadCount++;
                        }
                        list.add(msg);
                    }
                    // The old cache entry is removed and committed before the merged list is saved
                    // under the same key.
                    AppInitializer.store.remove(this.activity.cacheKey);
                    AppInitializer.store.commit();
                    this.activity.messages.addAll(list);
                    AppInitializer.save(this.activity.cacheKey, this.activity.messages);
                }
                this.activity.adapter.notifyDataSetChanged();
            }
            // After a replace the list scrolls to the top; after an append it jumps to the last
            // message, for example index 29 when 30 messages are held.
            if (this.activity.pullLayout.getState() == 0) {
                this.activity.listView.setSelection(0);
            } else {
                this.activity.listView.setSelection(this.activity.messages.size() - 1);
            }
            MsgsActivity.resetLoadingViews(this.activity);
            // A size of 0 from the server sets the footer to the no-more-messages text; any other
            // size offers to show more.
            if (msgSize == 0) {
                this.activity.footTextView.setText("无更多消息");
            } else {
                this.activity.footTextView.setText("显示更多");
            }
        } else {
            MsgsActivity.resetLoadingViews(this.activity);
        }
        if (this.activity.messages.size() <= 0) {
            this.activity.emptyView.setText("没有新消息！");
            this.activity.emptyView.setVisibility(View.VISIBLE);
            this.activity.pullLayout.setVisibility(View.GONE);
            return;
        }
        this.activity.emptyView.setVisibility(View.GONE);
        this.activity.pullLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onFailure(String message) {
        if (!MsgsActivity.handleBindError(this.activity, message)) {
            MsgsActivity.resetLoadingViews(this.activity);
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final boolean isEnabled() {
        boolean loadMore = false;
        // With no stored user the empty view shows a not-logged-in notice and false is returned;
        // with a user the call returns true.
        if (UserPrefs.getInstance(this.activity).getUser() == null) {
            this.activity.emptyView.setVisibility(View.VISIBLE);
            this.activity.pullLayout.setVisibility(View.GONE);
            this.activity.emptyView.setText("您还未登录，暂无消息");
        } else {
            if (this.activity.firstLoad) {
                this.activity.progressDialog.setMessage("正在获取消息列表...");
                this.activity.progressDialog.show();
                MsgsActivity.disableFirstLoad(this.activity);
            }
            // A non-empty cached list replaces messages; otherwise the current list is kept, or a
            // new empty one is created, so onSuccess always has a list to clear and add to.
            ArrayList<Message> localMsgs = AppInitializer.load(this.activity.cacheKey);
            if (localMsgs != null && localMsgs.size() > 0) {
                this.activity.messages = localMsgs;
            }
            if (this.activity.messages == null) {
                this.activity.messages = new ArrayList<>();
            }
            loadMore = true;
        }
        return loadMore;
    }
}
