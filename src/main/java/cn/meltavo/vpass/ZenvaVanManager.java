/*
 * Singleton that drives one stamp verification session. setVerifyData and setAmount call
 * submitVerify, which appends a flag or amount suffix to the session bytes. Those bytes are sent
 * to a connected plugin, or encoded by SoundPlayer and played at a raised volume, and a
 * StampFetchThread is started to poll the server. Poll and plugin outcomes arrive as STAMP_MSG_ID
 * messages on the Handler, and handleResult turns the server's result code into VerifyListener
 * calls. plugin and handler are created only in init, so init must run first; onResume and onPause
 * follow the activity, and reset ends the session.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.comp.CommAsyncTask;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.VerifyData;
import cn.zenvavan.plugin.DataReader;
import cn.zenvavan.plugin.MonitorThread;
import cn.zenvavan.plugin.PluginDataListener;
import cn.zenvavan.plugin.PluginManager;
import cn.zenvavan.plugin.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ZenvaVanManager implements Handler.Callback {
    /**
     * For this message, arg1 1 means obj is a RequestParams result for handleResult, and 0 means
     * obj is an error text reported as code 3.
     */
    static final int STAMP_MSG_ID = 3;

    static final int VOLUME_MSG_ID = 4;

    private static ZenvaVanManager instance = null;

    Activity activity;

    private RequestParams lastResult;

    VerifyListener listener;

    protected Handler handler;

    /**
     * Session id from setVerifyData, with any "userid:" prefix removed. It names the poll URL and
     * the stampFromH5 call, and while it is null the poll thread fetches nothing.
     */
    String sessionId = null;

    private String cachedCode = null;

    private String cachedNumber = null;

    AudioManager audioManager;

    String amount = null;

    private int amountCents = -1;

    private long lastPauseTime = 0;

    long startTime = 0;

    private byte[] dataBytes = null;

    private String extraInfo = null;

    private boolean useUserId = false;

    private String volumeOptimalMsg = "音量已调整到最佳状态！";

    /**
     * CRC-64 of a fixed key, computed in init, that names the offline VerifyData table for
     * AppInitializer load and save.
     */
    long cacheId;

    int maxVolume;
    private int savedVolume;
    int targetVolume;

    PluginManager plugin;

    private StampFetchThread stampThread;
    /**
     * True while session data is being sent by plugin or audio. The volume watcher acts, and
     * onResume resubmits, only while it is set.
     */
    boolean hasCachedData;
    TaskCallback verifyCallback = new ManagerCallback(this);
    private PluginDataListener dataCallback = new PluginDataCallback(this);
    private MonitorThread volumeMonitor = new VolumeWatchThread(this);
    private TaskCallback innerCallback = new PassArrayCallback(this);

    private ZenvaVanManager() {
        if (volumeMonitor != null) {
            volumeMonitor.start();
            volumeMonitor.pauseWork();
        }
    }

    /**
     * Reads the "pass" object. verifyKey comes from no2.m_content. verifyType is 1 when any
     * "stamp" entry starts with "input" in any case, and 0 otherwise, e.g. ["INPUT_PIN"] gives 1.
     * An "offline" object supplies the signature and message.
     */
    static VerifyData parseVerifyData(RequestParams params) {
        if(params == null) return null;
        params = (RequestParams)params.get("pass");
        String verifyKey = ((RequestParams)params.get("no2")).getString("m_content");
        String rets[] = null;
        if(params.has("stamp"))
            rets = params.getStringArray("stamp");
        int verifyType = -1;
        if(rets != null)
            for(int i = 0, j = rets.length; i < j; i++)
                if(rets[i].toLowerCase().startsWith("input"))
                {
                    verifyType = 1;
                    break;
                }

        String verifyId = null;
        if(verifyType == -1)
            verifyType = 0;
        if(params != null)
        {
            verifyId = params.getString("_id");
            VerifyData v = new VerifyData();
            v.verifyId = verifyId;
            v.verifyType = verifyType;
            v.verifyKey = verifyKey;
            RequestParams p = (RequestParams)params.get("offline");
            if(p != null)
            {
                v.signature = (byte[])p.get("data");
                v.message = p.getString("code");
            }
            return v;
        } else
            return null;
    }

    final void notifyListener(int errorId, String message) {
        if (listener != null) {
            listener.onError(errorId, message);
        }
    }

    static void handlePluginData(ZenvaVanManager manager, byte data[])
    {
        if(data != null) {
            DataReader reader = new DataReader(new ByteArrayInputStream(data));
            try {
                int result = reader.readInt();
                // A top nibble of 1 first posts a repeat-verification error. The mask 0x0FFFFFFF
                // then clears that nibble and handling goes on, so a code may still be submitted.
                if (result >> 28 == 0x1)
                {
                    result &= (Integer.MAX_VALUE >> 3);
                    Message msg = manager.handler.obtainMessage(STAMP_MSG_ID);
                    msg.arg1 = 0;
                    msg.obj = "重复验证";
                    manager.handler.sendMessage(msg);
                }
                
                String err = null;
                // A nonzero top byte holds the digit count n, and the low 24 bits hold the code,
                // which is zero-padded by adding 10^n and dropping the leading 1. For example,
                // 0x06000123 gives 1000000 + 291 = 1000291, so "000291" is sent with stampFromH5.
                if ((result & 0xff000000) != 0) {
                    String code = String.valueOf((int) Math.pow(10, (result >> 24))
                            + (result & 0x00ffffff)).substring(1);
                    PassApi.stampFromH5(manager.activity, manager.sessionId, code,
                            manager.amount, manager.startTime, manager.verifyCallback);
                }
                else{
                    // Otherwise the value is an error number: 2, 3 and 4 get their own text, and
                    // any other value gets a generic one.
                    err = "未知错误";
                    switch (result) {
                    case 2:
                        err = "印章出错";
                        break;
                    case 3:
                        err = "设备和卡的商家信息不匹配";
                        break;
                    case 4:
                        err = "过期";
                        break;
                    }
                    Message msg = manager.handler.obtainMessage(STAMP_MSG_ID);
                    msg.arg1 = 0;
                    msg.obj = err;
                    manager.handler.sendMessage(msg);
                }
            } catch (IOException e) {
                Message msg = manager.handler.obtainMessage(STAMP_MSG_ID);
                msg.arg1 = 0;
                msg.obj = e.getMessage();
                manager.handler.sendMessage(msg);
            }
        }
    }

    public static ZenvaVanManager getInstance() {
        if (instance == null) {
            instance = new ZenvaVanManager();
        }
        return instance;
    }

    /**
     * Stores the result. When it carries "retData", those bytes go to the plugin or to
     * SoundPlayer, and data is marked pending. Result 0 calls onSuccess, 2 gives error 6, and 1
     * gives error 7 with the "error" text or null; any other value reports nothing.
     */
    void handleResult(RequestParams result) {
        lastResult = result;
        hasCachedData = false;
        byte retData[] = null;
        if(result.has("retData"))
            retData = (byte[])result.get("retData");
        if(retData != null)
        {
            hasCachedData = true;
            if(plugin.isConnected()) {
                plugin.setPendingData(retData);
            } else {
                SoundPlayer player = SoundPlayer.getInstance();
                player.encodeData(retData);
                player.resume();
            }
        }
        int errCode = result.getInt("result");
        switch(errCode)
        {
        case 0: if(listener != null) listener.onSuccess(); break;
        case 2: notifyListener(6, "盖章校时"); break;
        case 1: 
            String errMsg = null;
            if(result.has("error"))
                errMsg = result.getString("error");
            notifyListener(7, errMsg);
        }
    }

    static void stopAudioPlugin() {
        SoundPlayer player = SoundPlayer.getInstance();
        if (!player.isPaused()) {
            player.pause();
        }
    }

    /**
     * Only the first call queries the stream. It saves the current volume for restoreVolume and
     * sets targetVolume to 8 per whole ten of the maximum plus the remainder, e.g. a maximum of 15
     * gives 1 * 8 + 5 = 13.
     */
    private void initVolume() {
        if (audioManager == null) {
            audioManager = (AudioManager) activity
                    .getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            savedVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            targetVolume = maxVolume / 10 * 8 + maxVolume % 10;
        }
    }

    private void submitVerify() {
        // startTime is kept from the first submit of a session until reset zeroes it, and it is
        // sent with every stampFromH5 call.
        if (startTime == 0)
            startTime = System.currentTimeMillis();

        if (dataBytes != null) {
            hasCachedData = true;
            SoundPlayer player = SoundPlayer.getInstance();
            player.startReading();
            player.pause();

            // The suffix is 4 bytes with an amount and 1 byte without. The flag has bit 0 set when
            // a network is available, and bit 1 set for a userid session.
            int dataLen = dataBytes.length + (amount != null ? 4 : 1);

            byte[] signAndData = new byte[dataLen];

            System.arraycopy(dataBytes, 0, signAndData, 0, dataBytes.length);

            byte flag = (byte) (CommAsyncTask.isNetworkAvailable(activity) ? 1
                    : 0);
            if (useUserId) {
                flag = (byte) (flag | (1 << 1));
            }

            byte suffix[] = new byte[dataLen - dataBytes.length];
            if (amount != null) {
                // A little-endian int with the flag in the low byte and the cents above it: flag 3
                // and 1250 cents give 0x0004E203, which is the bytes 03 E2 04 00.
                int value = flag | (amountCents << 8);
                suffix[0] = (byte) (value >>> 0);
                suffix[1] = (byte) (value >>> 8);
                suffix[2] = (byte) (value >>> 16);
                suffix[3] = (byte) (value >>> 24);
            } else {
                suffix[0] = flag;
            }
            System.arraycopy(suffix, 0, signAndData, dataBytes.length, suffix.length);

            // A connected plugin takes the payload. Otherwise audio starts only if the player is
            // paused, so a playback already running is not restarted, and the volume is raised and
            // watched before it starts.
            if (plugin.isConnected()) {
                plugin.setPendingData(signAndData);
            } else if (player.isPaused()) {
                initVolume();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        targetVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeMonitor.resumeWork();
                player.encodeData(signAndData);
                player.resume();
            }
        }

        // Only one poll thread exists at a time, and a finished one still blocks a new start until
        // stopStampThread clears the field.
        if (stampThread == null) {
            stampThread = new StampFetchThread(this);
            stampThread.start();
        }
    }

    /**
     * Puts back the volume saved by initVolume or onResume, and stops the watcher so it does not
     * raise the volume again.
     */
    private void restoreVolume() {
        initVolume();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        volumeMonitor.pauseWork();
    }

    final void stopStampThread() {
        if (stampThread != null) {
            // Interrupted first, so the poll that disconnect() ends knows it was stopped.
            stampThread.interrupt();
            stampThread.disconnect();
            stampThread = null;
        }
    }

    protected final RequestParams getLastResult() {
        return lastResult;
    }

    /**
     * The current volume is saved before anything here changes it, so restoreVolume returns to the
     * user's level.
     */
    public final void onResume(Activity activity) {
        initVolume();
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.activity = activity;
        plugin.setListener(dataCallback);
        plugin.enableForeground(activity);
        long currentTime = System.currentTimeMillis();
        // This block is skipped only when data is pending and the pause lasted under 2000 ms. For
        // example, 1500 ms after onPause nothing restarts, while after 2500 ms the session is
        // resubmitted.
        if (lastPauseTime <= 0 || !this.hasCachedData
                || (currentTime - lastPauseTime) >= 2000) {
            SoundPlayer player = SoundPlayer.getInstance();
            player.startReading();
            if (this.hasCachedData) {
                submitVerify();
            } else {
                player.pause();
            }
        }
    }

    public final void init(Activity act, VerifyListener verifyListener,
            boolean debug) {
        activity = act;
        listener = verifyListener;
        initVolume();
        plugin = PluginManager.getInstance();
        plugin.initAdapter(activity);

        // Handler(Callback) binds to the calling thread's Looper, so init must run on a thread
        // that has one. The handler is created once and reused.
        if (handler == null) {
            handler = new Handler(this);
        }
        UserPrefs prefs = UserPrefs.getInstance(activity);
        prefs.loadServerConfig();
        prefs.setTestServer(debug);
        cacheId = CommonUtils.crc64("zenvavanSDK_offlineDataCacheKey");

        AppInitializer.init();
    }

    public final void onNewIntent(Intent intent) {
        if(plugin.isConnected()) {
            stopAudioPlugin();
            restoreVolume();
        }
        plugin.handleTag(intent);
    }

    /**
     * Manual code entry: an empty code gives error 1, no network gives error 4 with a plugin
     * reset, and otherwise audio stops and the code goes to the server with verifyCallback.
     */
    public final void verify(String verifyCode) {
        if (verifyCode == null || verifyCode.trim().length() <= 0) {
            notifyListener(1, "缺少验证码！");
        } else if (!CommAsyncTask.isNetworkAvailable(activity)) {
            notifyListener(4, "当前没有可用网络连接，请检查手机设置！");
            plugin.reset();
        } else {
            stopAudioPlugin();
            plugin.reset();
            PassApi.stampFromH5(activity, sessionId, verifyCode, amount,
                    startTime, verifyCallback);
        }
    }

    protected final void setVerifyData(String sign, byte data[], String exInfo) {
        lastPauseTime = 0;
        // A "userid:" prefix is removed and sets flag bit 1: "userid:abc" gives session "abc".
        if (sign.startsWith("userid:")) {
            useUserId = true;
            sign = sign.substring("userid:".length());
        }
        sessionId = sign;
        dataBytes = data;
        extraInfo = exInfo;
        submitVerify();
    }

    public final void onPause(Activity activity) {
        if(hasCachedData)
            lastPauseTime = System.currentTimeMillis();
        else
            lastPauseTime = 0;
        this.activity = activity;
        SoundPlayer.getInstance().pause();
        restoreVolume();
        plugin.disableForeground(activity);

        // Polling continues while the plugin is connected; otherwise the poll is stopped and its
        // connection dropped.
        if (!plugin.isConnected()) {
            stopStampThread();
        }
    }

    public final void setAmount(String money) {
        amount = money;
        String moneyStr = null;
        if (amount != null && amount.length() > 0) {
            // Cents are rounded from the parsed value, so "12.5" gives 1250 and amount "12.5".
            // Above 1000000 cents, the amount becomes cents minus 1000000, so "10000.05" gives
            // "5". Empty input stores null, and non-numeric text throws NumberFormatException.
            double newAmount = Double.parseDouble(amount) * 100;
            amountCents = (int) Math.round(newAmount);
            if (newAmount > 1000000) {
                moneyStr = String.valueOf(amountCents - 1000000);
            } else {
                moneyStr = String.valueOf(newAmount / 100.0);
            }
        }
        amount = moneyStr;
        if(sessionId != null)
            submitVerify();
    }

    public final String getExtraInfo() {
        if (extraInfo == null) {
            return null;
        }

        if (amount != null) {
            return String.format("%s,%s", extraInfo, amount);
        }
        return extraInfo;
    }

    public final boolean isHeadsetConnected() {
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()
                || audioManager.isBluetoothScoOn();
    }

    public final void reset() {
        volumeMonitor.pauseWork();
        lastPauseTime = 0;
        useUserId = false;
        plugin.reset();
        stopAudioPlugin();
        restoreVolume();

        stopStampThread();

        lastResult = null;
        sessionId = null;
        amount = null;
        amountCents = -1;

        cachedCode = null;
        dataBytes = null;
        startTime = 0;
        extraInfo = null;
        cachedNumber = null;
        hasCachedData = false;

        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Runs on the Handler's Looper thread. Returning false lets Handler.handleMessage run as
        // well, and that method does nothing for a plain Handler.
        switch (msg.what) {
        case STAMP_MSG_ID:
            if (msg.arg1 == 1) {
                handleResult((RequestParams) msg.obj);
            } else if (msg.obj != null) {
                notifyListener(3, (String) msg.obj);
            }
            break;
        case VOLUME_MSG_ID:
            // VOLUME_MSG_ID comes from VolumeWatchThread after it raises the volume.
            Toast.makeText(activity, volumeOptimalMsg, Toast.LENGTH_SHORT).show();
        }
        return false;
    }
}
