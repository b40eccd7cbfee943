/*
 * Callback that receives the payload decoded from a tag's reply in PluginManager.handleTag.
 */
package cn.zenvavan.plugin;

public interface PluginDataListener {
	void onData(byte[] data);
}
