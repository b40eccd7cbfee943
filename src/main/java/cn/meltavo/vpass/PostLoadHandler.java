package cn.meltavo.vpass;

import cn.meltavo.vpass.comp.ShakeListener;
import cn.meltavo.vpass.util.CommonUtils;

final class PostLoadHandler implements ShakeListener {
	final CardsActivity activity;
	
	PostLoadHandler(CardsActivity cardsactivity) {
		activity = cardsactivity;
	}

	@Override
	public final void onShake() {
        // Shakes are ignored while cards are still loading. Otherwise location is prepared,
        // restarted, and the device vibrates.
        if (!activity.busy) {
            activity.needLocationUpdate = true;
            activity.startLocation();
            CommonUtils.vibrate2(activity);
        }
    }
}
