package cn.meltavo.vpass;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.meltavo.vpass.service.LocalBinder;

final class CardServiceConnection implements ServiceConnection {
	final CardsActivity activity;
	
	CardServiceConnection(CardsActivity cardsactivity) {
		activity = cardsactivity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast requires an in-process binder. The activity is attached before refresh runs.
        activity.msgService = ((LocalBinder) ibinder).getService();
        activity.msgService.setActivity(activity);
        activity.msgService.refresh();
    }

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
        // Cleared on disconnect, so callers must check for null.
        activity.msgService = null;
    }
}
