/*
 * Forwards the raw bytes from the plugin to ZenvaVanManager.handlePluginData, together with the
 * manager this listener was built for.
 */
package cn.meltavo.vpass;

import cn.zenvavan.plugin.PluginDataListener;

final class PluginDataCallback implements PluginDataListener {
    final ZenvaVanManager manager;

    PluginDataCallback(ZenvaVanManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onData(byte data[]) {
        ZenvaVanManager.handlePluginData(manager, data);
    }
}
