/*
 * Compares the typed four-digit panel PIN with the stored one, submits the match as a Boolean to
 * the input flow, then clears the panel and lifts the sending lock so keypad taps count again.
 */
package cn.meltavo.vpass;

import cn.meltavo.vpass.account.UserPrefs;

final class PinCheckRunnable implements Runnable {
	private final CardsActivity activity;

	PinCheckRunnable(CardsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		UserPrefs.getInstance(activity);
		String localPin = UserPrefs.getPin();
		boolean matched = activity.pinPanelBuffer.toString().equals(localPin);
		activity.inputFlow.submitValue(Boolean.valueOf(matched));
		activity.clearPinInput();
		activity.sending = false;
	}

}
