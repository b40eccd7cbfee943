/*
 * Drives the pull-to-refresh header of the card list through four states: pulling, ready to
 * release, refreshing and done. Each callback sets the spinner, arrow, title and update-time views
 * for its state. Refreshing with a nonzero state marks the activity busy and requests the first
 * page through refreshCallback, and onRefreshComplete clears busy and stamps the update time.
 */
package cn.meltavo.vpass;

import android.view.View;

import java.util.Date;

import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.PullCardsListener;
import cn.meltavo.vpass.util.DateFormatter;

final class CardsPullListener implements PullCardsListener {
	final CardsActivity activity;
	
	CardsPullListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPullToRefresh() {
        activity.refreshProgress.setVisibility(View.INVISIBLE);
        activity.refreshTitle.setText("下拉刷新");
        activity.updateTimeView.setVisibility(View.VISIBLE);
        activity.arrowDownView.setVisibility(View.VISIBLE);
        activity.arrowDownView.clearAnimation();
        // Clearing first cancels any arrow animation still running before the up animation starts.
        activity.arrowDownView.startAnimation(activity.arrowUpAnimation);
    }

	@Override
	public final void onRefreshing(int state) {
        activity.refreshProgress.setVisibility(View.VISIBLE);
        activity.arrowDownView.clearAnimation();
        activity.arrowDownView.setVisibility(View.INVISIBLE);
        activity.refreshTitle.setText("正在刷新...");
        activity.updateTimeView.setVisibility(View.VISIBLE);
        // A state of 0 only shows the refreshing look and sends no request; any other value starts
        // the load. busy stays true until onRefreshComplete, and ShakeLocationListener checks it
        // before acting.
        if (state != 0) {
            activity.busy = true;
            PassApi.getFirstPageData(activity, activity.refreshCallback);
            activity.tracker.trackView("page_cardlist");
            activity.tracker.trackEvent("appointment_android", "click", "click_refresh_cardlist", 1L);
        }
    }

	@Override
	public final void onReleaseToRefresh() {
        activity.arrowDownView.setVisibility(View.VISIBLE);
        activity.refreshProgress.setVisibility(View.INVISIBLE);
        activity.refreshTitle.setVisibility(View.VISIBLE);
        activity.updateTimeView.setVisibility(View.VISIBLE);
        activity.arrowDownView.clearAnimation();
        activity.arrowDownView.startAnimation(activity.arrowDownAnimation);
        activity.refreshTitle.setText("松开刷新");
        // The guide view is hidden once the pull passes the release point.
        activity.guideView.setVisibility(View.INVISIBLE);
    }

	@Override
	public final void onRefreshComplete() {
        activity.busy = false;
        activity.refreshTitle.setText("下拉刷新");
        // The time comes from the device clock, formatted as year-month-day hour:minute.
        activity.updateTimeView.setText("最近更新:" + DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm"));
        activity.updateTimeView.setVisibility(View.VISIBLE);
        activity.refreshProgress.setVisibility(View.INVISIBLE);
    }
}
