/*
 * Connects CardsActivity to its local message service. On connect it unwraps the binder, hands the
 * service the activity and refreshes it. On disconnect it clears the reference.
 */
package cn.meltavo.vpass;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.meltavo.vpass.service.LocalBinder;

final class CardServiceConnection implements ServiceConnection {
	final CardsActivity activity;
	
	CardServiceConnection(CardsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.msgService = ((LocalBinder) binder).getService();
        activity.msgService.setActivity(activity);
        activity.msgService.refresh();
    }

	@Override
	public final void onServiceDisconnected(ComponentName name) {
        // Code that uses msgService has to allow for null after a disconnect.
        activity.msgService = null;
    }
}
