package cn.meltavo.vpass.comp;

/**
 * A single callback with no data, so a listener cannot tell how strong the shake was.
 */
public interface ShakeListener {
	public void onShake();
}
