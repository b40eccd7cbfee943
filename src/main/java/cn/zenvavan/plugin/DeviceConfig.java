/*
 * Holds per-device audio workarounds in one shared instance from getInstance: low rate only,
 * recorder cannot be released, and camcorder audio source only. AudioRecorder reads them when it
 * is built. loadForDevice must run first with a context. It sets up prefs, then either restores
 * the saved flags when a stored match is true, or guesses them from built-in model and brand lists
 * and queries the server through PassApi. The reply reaches ConfigCallback, which sets the flags
 * and calls saveSettings.
 */
package cn.zenvavan.plugin;

import android.content.Context;
import android.os.Build;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.TaskCallback;

public final class DeviceConfig {
	private boolean onlyLowRate = false;
	private boolean cannotRelease = false;
	private boolean onlyCameraAudioSource = false;
	private boolean pending = true;
	private boolean match = false;

	public void setOnlyLowRate(boolean onlyLowRate) {
		this.onlyLowRate = onlyLowRate;
	}

	public void setCannotRelease(boolean cannotRelease) {
		this.cannotRelease = cannotRelease;
	}

	public boolean getOnlyLowRate() {
		return onlyLowRate;
	}

	public void setOnlyCameraAudioSource(boolean onlyCameraAudioSource) {
		this.onlyCameraAudioSource = onlyCameraAudioSource;
	}

	public boolean getCannotRelease() {
		return cannotRelease;
	}

	public void setMatch(boolean match) {
		this.match = match;
	}

	public boolean getOnlyCameraAudioSource() {
		return onlyCameraAudioSource;
	}

	/**
	 * Uses prefs, so loadForDevice must have run first; otherwise prefs is null.
	 */
	public void saveSettings() {
		prefs.setBoolean("match", match);
		prefs.setBoolean("onlyLowRate", onlyLowRate);
		prefs.setBoolean("cannotRelease", cannotRelease);
		prefs.setBoolean("onlyCameraAudioSource", onlyCameraAudioSource);
	}

	public void markPending() {
		this.pending = true;
	}

	private UserPrefs prefs;

	public DeviceConfig() {
		callback = new ConfigCallback(this);
	}

	private static DeviceConfig instance;

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static DeviceConfig getInstance() {
		if (instance == null) {
			instance = new DeviceConfig();
		}
		return instance;
	}

	private Context context;
	private TaskCallback callback;

	public void loadForDevice(Context context, String model, String brand) {
		this.context = context;
		if (prefs == null) {
			prefs = UserPrefs.getInstance(context);
		}

		if (!prefs.getBoolean("match")) {
			// Lists hold lowercase "model#brand" entries joined by '|', and contains is
			// case-sensitive; e.g. model "mi 2" and brand "xiaomi" give "mi 2#xiaomi", which is in
			// the list.
			onlyLowRate = "x10i#semc|mi 2#xiaomi".contains(String.format(
					"%s#%s", model, brand));
			cannotRelease = "huawei c8950d#huawei|haier hw-w910#haier|mi 1s#xiaomi|xt910#rtird"
					.contains(String.format("%s#%s", model, brand));
			onlyCameraAudioSource = model.contains("xiaomi")
					|| brand.contains("xiaomi");

			RequestParams params = new RequestParams();
			// The server query uses Build.MODEL and Build.BRAND in lowercase, not the model and
			// brand arguments.
			params.put("modelAndBrand",
					String.format("%s#%s", Build.MODEL.toLowerCase(),
							Build.BRAND.toLowerCase()));

			PassApi.execute(this.context, params, "getAudioRecordParams",
					callback);
		} else {
			// Saved flags are used as they are, with no server call.
			onlyLowRate = prefs.getBoolean("onlyLowRate");
			cannotRelease = prefs.getBoolean("cannotRelease");
			onlyCameraAudioSource = prefs.getBoolean("onlyCameraAudioSource");
		}
	}

}
