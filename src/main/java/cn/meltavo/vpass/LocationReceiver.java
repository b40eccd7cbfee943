/*
 * Receives a location fix from the Baidu location client, stores it in UserPrefs and passes it to
 * the merchant and branch layouts. It then stops the client and asks the activity to update
 * merchant locations. POI callbacks are ignored.
 */
package cn.meltavo.vpass;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import cn.meltavo.vpass.account.UserPrefs;

final class LocationReceiver implements BDLocationListener {
	final CardsActivity activity;
	
	LocationReceiver(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceiveLocation(BDLocation location) {
		if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            UserPrefs.getInstance(activity);
            // Coordinates are stored as millionths of a degree in a long, with the fraction
            // truncated: a latitude of 39.9 becomes about 39900000.
            UserPrefs.setLatitude((long) (latitude * Math.pow(10D, 6D)));
            UserPrefs.setLongitude((long) (longitude * Math.pow(10D, 6D)));
            activity.merchantLayout.setLatitude(latitude);
            activity.merchantLayout.setLongitude(longitude);
            activity.branchLayout.setLatitude(latitude);
            activity.branchLayout.setLongitude(longitude);
        }
        
        // The client is stopped and updateMerchantLocation is called even when the fix is null.
        if (activity.locationClient != null)
            activity.locationClient.stop();
        
        activity.updateMerchantLocation();
	}

	@Override
	public final void onReceivePoi(BDLocation location) {
		//do nothing
	}
}
