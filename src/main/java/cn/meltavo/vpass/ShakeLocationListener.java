/*
 * On a shake, and only when no refresh is in progress, flags that the location needs updating,
 * starts location and vibrates. Shakes during a busy refresh are ignored.
 */
package cn.meltavo.vpass;

import cn.meltavo.vpass.comp.ShakeListener;
import cn.meltavo.vpass.util.CommonUtils;

final class ShakeLocationListener implements ShakeListener {
	final CardsActivity activity;
	
	ShakeLocationListener(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onShake() {
        if (!activity.busy) {
            activity.needLocationUpdate = true;
            activity.startLocation();
            CommonUtils.vibrate(activity);
        }
    }
}
