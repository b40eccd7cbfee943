package cn.meltavo.vpass.service;

import android.os.Binder;

/** Hands a bound client the MsgService itself. */
public final class LocalBinder extends Binder {
	private final MsgService service;

	/**
	 * Package-private, so it is made within the service package.
	 */
	LocalBinder(MsgService service) {
		this.service = service;
	}

	public MsgService getService() {
		return service;
	}
}
