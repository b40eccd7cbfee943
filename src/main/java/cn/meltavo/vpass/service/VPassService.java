/*
 * Queues offline stamp records in memory and uploads them in one batch request named
 * "stampOfflineBatch". The service starts an UploadThread when created and stops it when
 * destroyed. addStamp appends to the shared stamps list and notifies its monitor, and uploadStamps
 * serializes that same list. Results go to a ServiceCallback listener.
 */
package cn.meltavo.vpass.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.meltavo.net.data.ParamMap;
import cn.meltavo.vpass.VPassApp;
import cn.meltavo.vpass.comp.ApiRequest;
import cn.meltavo.vpass.comp.ResultListener;
import cn.meltavo.vpass.vo.StampOffData;

import java.util.ArrayList;

public class VPassService extends Service {
    VPassApp app = null;

    //上传件印缓存队列
    ArrayList stamps = new ArrayList();
    //上传件印线程
    private UploadThread uploadThread = null;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    long interval = 5 * 60 * 1000;
    //监听上传结果
    ResultListener listener = new ServiceCallback(this);
    private ServiceBinder binder = new ServiceBinder(this);

    //批量上传缓存的离线件印
    static void uploadStamps(VPassService service) {
        ArrayList stamps = service.stamps;
        ResultListener listener = service.listener;
        ParamMap params = new ParamMap();
        int size = stamps.size();
        ParamMap[] items = new ParamMap[size];
        for (int i = 0; i < size; i++) {
            StampOffData data = (StampOffData) stamps.get(i);
            items[i] = new ParamMap();
            items[i].put("pindex", Integer.valueOf(data.pindex));
            items[i].put("passId", data.passId);
            items[i].put("time", Long.valueOf(data.time));
            items[i].put("data", data.data);
            items[i].put("latitude", Long.valueOf(data.latitude));
            items[i].put("longitude", Long.valueOf(data.longitude));
        }
        params.put("stamps", items);
        ApiRequest request = new ApiRequest(service, "stampOfflineBatch", listener);
        request.send(request.buildRequest(params));
    }
    
    public final void clearStamps() {
        stamps.clear();
    }

    public final void addStamp(VPassApp app, StampOffData data) {
        this.app = app;
        // Items are appended outside the monitor lock.
        stamps.add(data);
        // The list always holds the new item at this point. notify() must be called while holding
        // the stamps monitor, hence the synchronized block.
        if (stamps.isEmpty() == false) {
            synchronized (stamps) {
                stamps.notify();
            }
        }
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        uploadThread = new UploadThread(this);
        uploadThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, Android restarts the service and redelivers the last intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the thread if it is blocked in wait or sleep. The running flag lets
        // its loop end.
        uploadThread.interrupt();
        uploadThread.running = false;
        uploadThread = null;
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
