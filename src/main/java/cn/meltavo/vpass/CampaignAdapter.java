/*
 * Feeds the campaign list of a CardsLBSActivity to a list view. It reads the activity's cards list
 * on every call and keeps no copy of its own. getView inflates a row once, caches the row's child
 * views in a CampaignViewHolder stored as the view tag, and rebinds the logo, name, title and
 * distance each time. Each row's receive button uses the activity as its click listener and
 * carries its Campaign as tag, so the activity can tell which campaign was tapped.
 */
package cn.meltavo.vpass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.meltavo.vpass.vo.Campaign;

import java.text.DecimalFormat;

public final class CampaignAdapter extends BaseAdapter {
	
	final CardsLBSActivity activity;

	public CampaignAdapter(CardsLBSActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return this.activity.cards.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.activity.cards.get(position);
	}

	@Override
	public final long getItemId(int paramInt) {
		return 0L;
	}

	@Override
	public final View getView(int position, View convertView,
			ViewGroup parent) {
		CampaignViewHolder holder = null;
		// Only a fresh row is inflated and searched for its children; a recycled row brings its
		// holder back through the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity).inflate(
					R.layout.lbs_item, null);
			holder = new CampaignViewHolder(activity);
			holder.nameView = ((TextView) convertView.findViewById(R.id.tv_name));
			holder.titleView = ((TextView) convertView
					.findViewById(R.id.tv_title));
			holder.distanceView = ((TextView) convertView
					.findViewById(R.id.tv_distance));
			holder.receiveButton = convertView.findViewById(R.id.btn_receive);
			convertView.setTag(holder);
		} else {
			holder = (CampaignViewHolder) convertView.getTag();
		}
		holder.receiveButton.setOnClickListener(this.activity);
		Campaign card = (Campaign) this.activity.cards.get(position);
		if (card != null) {
			ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_logo);
			this.activity.imageLoader.displayImage(iconView, card.logo);
			holder.nameView.setText(card.name);
			holder.titleView.setText(card.title);
			// Distance comes in metres and is shown in kilometres with one decimal and grouping.
			// For example, 12345 shows as 12.3km and 1234567 as 1,234.6km.
			final float num = (float) card.distance / 1000;
			DecimalFormat format = new DecimalFormat("###,###,###.#km");
			String dis = format.format(num);
			holder.distanceView.setText(dis);
			holder.receiveButton.setTag(card);
		}
		return convertView;
	}
}
