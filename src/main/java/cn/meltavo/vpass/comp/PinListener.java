package cn.meltavo.vpass.comp;

/** What a PinPad reports. */
public interface PinListener {
	/** Four digits were entered. */
	public void onPinEntered(String pin);

	/**
	 * Called by PinPad.dismissAndReset, after the pad's digits are cleared.
	 */
	public void onDismiss();

	/** The pad was cancelled, or its label key tapped. */
	public void onCancel();
}
