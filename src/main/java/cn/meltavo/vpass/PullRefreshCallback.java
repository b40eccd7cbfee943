/*
 * Drives the pull-to-refresh header of CardsLBSActivity and starts reloads. Header changes run
 * only while the pull layout is in state 0, the same state CampaignListCallback treats as a fresh
 * load. The header switches between arrow, progress bar and texts as the pull starts, passes the
 * release point, refreshes and completes. onRefresh requests nearby campaigns only when the list
 * already has cards and no load is running.
 */
package cn.meltavo.vpass;

import android.view.View;

import java.util.Date;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.PullRefreshListener;

final class PullRefreshCallback implements PullRefreshListener {
	final CardsLBSActivity activity;

	PullRefreshCallback(CardsLBSActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		if (this.activity.cards.size() > 0) {
			int currentState = this.activity.pullLayout.getState();
			// skip while a refresh (2) or a load-more (1) is already running
			if ((currentState != 2) && (currentState != 1)) {
				PassApi.getNearCampaigns(this.activity, this.activity.longitude,
						this.activity.latitude, this.activity.city,
						this.activity.keyword, CardsLBSActivity.pageSize,
						this.activity.listListener);
			}
		} else {
			// An empty list sends no request; instead refreshRunnable is posted on the activity's
			// handler to run after 2000 ms.
			this.activity.handler.postDelayed(this.activity.refreshRunnable,
					2000L);
		}
	}

	@Override
	public final void onPullToRefresh(boolean isReverse) {
		if (this.activity.pullLayout.getState() == 0) {
			this.activity.headProgressBar.setVisibility(View.GONE);
			this.activity.headTitle.setText("下拉刷新");
			this.activity.updateTimeView.setVisibility(View.VISIBLE);
			this.activity.arrowView.setVisibility(View.VISIBLE);
			// Only a reverse pull replays the arrow rotation with rotateDownAnim.
			// onReleaseToRefresh plays rotateUpAnim, so the two directions alternate.
			if (isReverse) {
				// Any running rotation is stopped first so that a half-finished one does not carry
				// over into the next.
				this.activity.arrowView.clearAnimation();
				this.activity.arrowView
						.startAnimation(this.activity.rotateDownAnim);
			}
		}
	}

	@Override
	public final void onReleaseToRefresh() {
		if (this.activity.pullLayout.getState() == 0) {
			this.activity.arrowView.setVisibility(View.VISIBLE);
			this.activity.headProgressBar.setVisibility(View.GONE);
			this.activity.headTitle.setVisibility(View.VISIBLE);
			this.activity.updateTimeView.setVisibility(View.VISIBLE);
			this.activity.arrowView.clearAnimation();
			this.activity.arrowView.startAnimation(this.activity.rotateUpAnim);
			this.activity.headTitle.setText("松开刷新");
		}
	}

	@Override
	public final void onRefreshing() {
		if (this.activity.pullLayout.getState() == 0) {
			this.activity.headProgressBar.setVisibility(View.VISIBLE);
			this.activity.arrowView.clearAnimation();
			this.activity.arrowView.setVisibility(View.GONE);
			this.activity.headTitle.setText("正在刷新...");
			this.activity.updateTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onRefreshComplete() {
		if (this.activity.pullLayout.getState() == 0) {
			this.activity.headTitle.setText("下拉刷新");
			// The update time comes from the device clock at completion, in the format of
			// Date.toLocaleString.
			this.activity.updateTimeView.setText("最近更新:"
					+ new Date().toLocaleString());
			this.activity.updateTimeView.setVisibility(View.VISIBLE);
			this.activity.headProgressBar.setVisibility(View.GONE);
		}
	}
}
