package cn.meltavo.vpass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.meltavo.vpass.vo.Campaign;

import java.text.DecimalFormat;

/**
 * List adapter over the activity's cards list, which holds Campaign objects.
 */
public final class CampaignAdapter extends BaseAdapter {
	
	final CardsLBSActivity activity;

	public CampaignAdapter(CardsLBSActivity paramList) {
		this.activity = paramList;
	}

	@Override
	public final int getCount() {
		return this.activity.cards.size();
	}

	@Override
	public final Object getItem(int paramInt) {
		return this.activity.cards.get(paramInt);
	}

	@Override
	public final long getItemId(int paramInt) {
		// Every row reports id 0.
		return 0L;
	}

	@Override
	public final View getView(int paramInt, View paramView,
			ViewGroup paramViewGroup) {
		CampaignViewHolder holder = null;
		if (paramView == null) {
			paramView = LayoutInflater.from(this.activity).inflate(
					R.layout.lbs_item, null);
			holder = new CampaignViewHolder(activity);
			holder.nameView = ((TextView) paramView.findViewById(R.id.tv_name));
			holder.titleView = ((TextView) paramView
					.findViewById(R.id.tv_title));
			holder.distanceView = ((TextView) paramView
					.findViewById(R.id.tv_distance));
			holder.receiveButton = paramView.findViewById(R.id.btn_receive);
			paramView.setTag(holder);
		} else {
			holder = (CampaignViewHolder) paramView.getTag();
		}
		// Every row shares the activity as click listener; the clicked campaign is read from the
		// button's tag.
		holder.receiveButton.setOnClickListener(this.activity);
		Campaign card = (Campaign) this.activity.cards.get(paramInt);
		if (card != null) {
			ImageView iconView = (ImageView) paramView.findViewById(R.id.iv_logo);
			// The logo is looked up on each bind rather than held in the holder.
			this.activity.imageLoader.displayImage(iconView, card.logo);
			holder.nameView.setText(card.name);
			holder.titleView.setText(card.title);
			// Distance is taken in metres: 1534 becomes 1.534, shown as "1.5km".
			final float num = (float) card.distance / 1000;
			DecimalFormat format = new DecimalFormat("###,###,###.#km");
			String dis = format.format(num);
			holder.distanceView.setText(dis);
			// A null card leaves the recycled row's old text and tag in place.
			holder.receiveButton.setTag(card);
		}
		return paramView;
	}
}
