/*
 * Connects the pull-to-refresh layout to the message list. A refresh with messages on hand
 * requests the first page again, while an empty list schedules the activity's refresh task
 * instead. The other hooks update the header's arrow, progress bar, title and update time as the
 * pull moves through its stages. Each header hook acts only while the layout reports state 0.
 */
package cn.meltavo.vpass;

import android.view.View;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.PullRefreshListener;

import java.util.Date;

final class MsgsRefreshCallback implements PullRefreshListener {
    final MsgsActivity activity;

    MsgsRefreshCallback(MsgsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        // The request passes null as its second argument and pageSize as the count. It is skipped
        // while the layout reports state 2.
        if (this.activity.messages.size() > 0) {
            if (this.activity.pullLayout.getState() != 2) {
                PassApi.getMessageList(this.activity, null, MsgsActivity.pageSize, this.activity.loadCallback);
            }
        } else {
            // With no messages, the refresh task runs after a 2000 ms delay instead of a request.
            this.activity.handler.postDelayed(this.activity.refreshTask, 2000L);
        }
    }

    @Override
    public final void onPullToRefresh(boolean reachTop) {
        if (this.activity.pullLayout.getState() == 0) {
            this.activity.refreshProgressBar.setVisibility(View.GONE);
            this.activity.procTitleView.setText("下拉刷新");
            this.activity.updateTimeView.setVisibility(View.VISIBLE);
            this.activity.arrowImage.setVisibility(View.VISIBLE);
            // reachTop restarts the arrow's down animation; clearAnimation first stops any running
            // arrow animation so the new one starts from the beginning.
            if (reachTop) {
                this.activity.arrowImage.clearAnimation();
                this.activity.arrowImage.startAnimation(this.activity.arrowDownAnimation);
            }
        }
    }

    @Override
    public final void onReleaseToRefresh() {
        if (this.activity.pullLayout.getState() == 0) {
            this.activity.arrowImage.setVisibility(View.VISIBLE);
            this.activity.refreshProgressBar.setVisibility(View.GONE);
            this.activity.procTitleView.setVisibility(View.VISIBLE);
            this.activity.updateTimeView.setVisibility(View.VISIBLE);
            this.activity.arrowImage.clearAnimation();
            this.activity.arrowImage.startAnimation(this.activity.arrowUpAnimation);
            this.activity.procTitleView.setText("松开刷新");
        }
    }

    @Override
    public final void onRefreshing() {
        if (this.activity.pullLayout.getState() == 0) {
            this.activity.refreshProgressBar.setVisibility(View.VISIBLE);
            this.activity.arrowImage.clearAnimation();
            this.activity.arrowImage.setVisibility(View.GONE);
            this.activity.procTitleView.setText("正在刷新...");
            this.activity.updateTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRefreshComplete() {
        if (this.activity.pullLayout.getState() == 0) {
            this.activity.procTitleView.setText("下拉刷新");
            // The update-time label is stamped with the device's current local time when a refresh
            // completes.
            this.activity.updateTimeView.setText("最近更新:" + new Date().toLocaleString());
            this.activity.updateTimeView.setVisibility(View.VISIBLE);
            this.activity.refreshProgressBar.setVisibility(View.GONE);
        }
    }
}
