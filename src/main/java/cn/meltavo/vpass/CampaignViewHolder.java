/*
 * Caches a campaign row's text views and receive button so that a recycled row needs no further
 * findViewById lookups.
 */
package cn.meltavo.vpass;

import android.view.View;
import android.widget.TextView;

final class CampaignViewHolder {

	final CardsLBSActivity activity;
	
	TextView nameView;
	TextView titleView;
	TextView distanceView;
	View receiveButton;

	CampaignViewHolder(CardsLBSActivity activity) {
		this.activity = activity;
	}

}
