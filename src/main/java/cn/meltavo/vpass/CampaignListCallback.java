/*
 * Handles the reply to a nearby-campaign request for CardsLBSActivity. It turns each returned
 * record into a Campaign and merges it into the activity's cards list, which CampaignAdapter
 * displays. The pull layout's state picks the mode. State 0 replaces the list and scrolls to the
 * top. Any other state appends a page and scrolls to where the old list ended. isEnabled shows the
 * progress dialog only while initialLoad is set, then clears that flag. Both outcomes end loading
 * through onLoadFinished, except failures that checkBindError handles.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.Toast;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.Campaign;

import java.util.ArrayList;

final class CampaignListCallback implements TaskCallback {
	final CardsLBSActivity activity;

	CampaignListCallback(CardsLBSActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isEnabled() {
		this.activity.emptyView.setVisibility(View.GONE);
		if (this.activity.initialLoad) {
			this.activity.progressDialog.setMessage("正在获取记录列表...");
			if (!this.activity.progressDialog.isShowing()) {
				this.activity.progressDialog.show();
			}
			CardsLBSActivity.clearInitialLoad(this.activity);
		}

		return true;
	}

	@Override
	public final void onFailure(String message) {
		// checkBindError decides whether the error is handled; only when it returns false is
		// loading ended and a toast shown.
		if (!CardsLBSActivity.checkBindError(this.activity, message)) {
			CardsLBSActivity.onLoadFinished(this.activity);
			Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onSuccess(RequestParams result) {
		// A null result changes nothing in the list, but loading is still ended at the bottom.
		if (result != null) {
			int size = result.getInt("size");
			// This is the last index before new items arrive. In append mode the list scrolls
			// there, so 20 old cards give 19, the row just above the new page. It is used only
			// when it is above 0.
			int currentSize = activity.cards.size() - 1;
			if (size > 0) {
				Object[] objArray = (Object[]) result.get("array");
				if (objArray != null) {
					ArrayList<Campaign> cardList = new ArrayList<Campaign>();
					for (Object item : objArray) {
						RequestParams params = (RequestParams) item;
						Campaign campaign = new Campaign();
						campaign.issueId = params.has("issueId") ? params
								.getString("issueId") : null;
						campaign.logo = params.has("logo") ? params
								.getString("logo") : null;
						campaign.name = params.has("name") ? params
								.getString("name") : null;
						campaign.passDefineId = params
								.has("passDefineId") ? params
								.getString("passDefineId") : null;
						campaign.title = params.has("title") ? params
								.getString("title") : null;
						// A record without a distance gets -1 in place of metres.
						campaign.distance = params.has("distance") ? params
								.getLong("distance") : -1;
						cardList.add(campaign);
					}
					// state 0: a fresh pull replaces the list instead of appending
					if (this.activity.pullLayout.getState() == 0) {
						this.activity.cards.clear();
					}
					this.activity.cards.addAll(cardList);
				}
				this.activity.adapter.notifyDataSetChanged();
			}
			if (this.activity.pullLayout.getState() == 0) {
				// A fresh load with no campaigns empties the list.
				if (size == 0) {
					this.activity.cards.clear();
					this.activity.adapter.notifyDataSetChanged();
				}
				// A fresh load brings back the footer that a last page removed.
				if (this.activity.listView.getFooterViewsCount() == 0) {
					this.activity.listView.addFooterView(this.activity.footView);
				}
				this.activity.listView.setSelection(0);
			} else {
				// A page with fewer rows than pageSize is treated as the last one, so the
				// load-more footer is dropped.
				if (size < CardsLBSActivity.pageSize) {
					this.activity.listView
							.removeFooterView(this.activity.footView);
				}
				if (currentSize > 0) {
					this.activity.listView.setSelection(currentSize);
				}
			}
		}
		CardsLBSActivity.onLoadFinished(this.activity);
	}
}
