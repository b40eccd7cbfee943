/*
 * Handles the reply to DeviceConfig's server query. A non-null result sets the four flags, each
 * true only when its field equals 1, and saves them to preferences. A null result or a failure
 * calls markPending on the owning config.
 */
package cn.zenvavan.plugin;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;

final class ConfigCallback implements TaskCallback {
	final DeviceConfig owner;

	ConfigCallback(DeviceConfig owner) {
		this.owner = owner;
	}

	@Override
	public final void onSuccess(RequestParams result) {
		if (result != null) {
			owner.setMatch(result.getInt("match") == 1);
			owner.setCannotRelease(result.getInt("cannotRelease") == 1);
			owner.setOnlyCameraAudioSource(result
					.getInt("onlyCameraAudioSource") == 1);
			owner.setOnlyLowRate(result.getInt("onlyLowRate") == 1);

			owner.saveSettings();
		} else {
			owner.markPending();
		}
	}

	@Override
	public void onFailure(String err) {
		owner.markPending();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}
