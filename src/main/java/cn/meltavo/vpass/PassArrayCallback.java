/*
 * Handles the server's list of passes. Each entry in "passArray" is parsed into a VerifyData and
 * merged into the offline cache that is stored under the manager's cacheId. A null reply, an empty
 * result or a failed request is reported to the listener as error code 2.
 */
package cn.meltavo.vpass;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.vo.VerifyData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class PassArrayCallback implements TaskCallback {
    final ZenvaVanManager manager;

    PassArrayCallback(ZenvaVanManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(RequestParams params) {
        if(params == null)
        {
            manager.notifyListener(2, "获取凭证数据失败，凭证数据为空！");
            return;
        }

        int size = 0;
        if(params.has("size"))
            size = params.getInt("size");
        Object objs[] = null;
        if(params.has("passArray")) {
            objs = (Object[])params.get("passArray");
        }

        // A zero or missing "size" counts as empty even when the array has entries, so both values
        // must be present.
        if(size == 0 || objs == null || objs.length <= 0)
        {
            manager.notifyListener(2, "获取凭证数据失败，凭证数据为空！");
            return;
        }

        List<String> verifyIds = new ArrayList<String>(size);
        List<String> verifyKeys = new ArrayList<String>(size);
        List<Integer> verifyTypes = new ArrayList<Integer>(size);

        // The loaded table may be null on first use, and a fresh one is started then. Entries are
        // keyed by verifyId, so a pass that is already cached is replaced by the new copy.
        Hashtable<String, VerifyData> vTable = AppInitializer.load(manager.cacheId);
        if(vTable == null)
            vTable = new Hashtable<String, VerifyData>();
        VerifyData data = null;
        for(int i = 0, j = objs.length; i < j; i++)
        {
            data = ZenvaVanManager.parseVerifyData((RequestParams)objs[i]);
            // Entries for which parseVerifyData returns null are skipped.
            if(data != null)
            {
                vTable.put(data.verifyId, data);

                verifyIds.add(data.verifyId);
                verifyKeys.add(data.verifyKey);
                verifyTypes.add(data.verifyType);
            }
        }

        AppInitializer.save(manager.cacheId, vTable);
        vTable.clear();
    }

    @Override
    public final void onFailure(String msg) {
        manager.notifyListener(2, msg);
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }
}
