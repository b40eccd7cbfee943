/*
 * Receives a Baidu location fix for CardsLBSActivity. It stores the longitude and latitude in
 * millionths of a degree, along with the city. When both coordinates are usable it requests the
 * first page of nearby campaigns through listListener. In every case the location client is
 * stopped after this fix and the location state is saved.
 */
package cn.meltavo.vpass;

import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import cn.meltavo.vpass.api.PassApi;

final class LocationCallback implements BDLocationListener {
	final CardsLBSActivity activity;

	LocationCallback(CardsLBSActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceivePoi(BDLocation arg0) {
	}

	@Override
	public final void onReceiveLocation(BDLocation location) {
		if (location != null) {
			// Scaling by 10^6 keeps six decimals in a long, so 116.404269 becomes 116404269. The
			// cast drops any further digits.
			this.activity.longitude = (long) (location.getLongitude() * Math
					.pow(10, 6));
			this.activity.latitude = (long) (location.getLatitude() * Math.pow(
					10, 6));
			this.activity.city = location.getCity();
			// A zero coordinate means no usable fix, so restoreLocationState is tried first. If a
			// coordinate is still zero, the dialog closes and a toast reports that location
			// failed.
			if (this.activity.latitude == 0 || this.activity.latitude == 0) {
				CardsLBSActivity.restoreLocationState(this.activity);
			}
			if (this.activity.latitude == 0 || this.activity.longitude == 0) {
				this.activity.progressDialog.hide();
				Toast.makeText(this.activity, "暂时无法定位！", Toast.LENGTH_SHORT)
						.show();
			} else {
				PassApi.getNearCampaigns(this.activity, this.activity.longitude,
						this.activity.latitude, this.activity.city,
						this.activity.keyword, CardsLBSActivity.pageSize,
						this.activity.listListener);
			}
		} else {
			this.activity.progressDialog.hide();
			Toast.makeText(this.activity, "暂时无法定位！", Toast.LENGTH_SHORT).show();
		}
		this.activity.locationClient.stop();
		this.activity.saveLocationState();
	}
}
