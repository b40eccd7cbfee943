package cn.meltavo.vpass;

import cn.zenvavan.plugin.PluginDataListener;

/**
 * This forwards raw plugin bytes to the manager, which decodes the stamp code.
 */
final class PluginDataCallback implements PluginDataListener {
    final ZenvaVanManager manager;

    PluginDataCallback(ZenvaVanManager manager1) {
        manager = manager1;
    }

    @Override
    public final void onData(byte data[]) {
        ZenvaVanManager.handlePluginData(manager, data);
    }
}
