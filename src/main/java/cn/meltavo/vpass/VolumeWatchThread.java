/*
 * Monitor work step that keeps the music stream loud enough while ZenvaVanManager has data
 * pending. Each call raises the volume back to targetVolume if it has dropped below it and posts
 * VOLUME_MSG_ID, which shows a toast.
 */
package cn.meltavo.vpass;

import android.content.Context;
import android.media.AudioManager;

import cn.zenvavan.plugin.MonitorThread;

final class VolumeWatchThread extends MonitorThread {
    final ZenvaVanManager manager;

    VolumeWatchThread(ZenvaVanManager manager) {
        this.manager = manager;
    }

    @Override
    public final void doWork() {
        // Sets up the audio fields the way initVolume does if this runs first, but leaves
        // savedVolume untouched.
        if (manager.audioManager == null) {
            manager.audioManager = (AudioManager) manager.activity
                    .getSystemService(Context.AUDIO_SERVICE);
            manager.maxVolume = manager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            manager.targetVolume = manager.maxVolume / 10 * 8 + manager.maxVolume % 10;
        }

        if(manager.hasCachedData)
        {
            if (manager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < manager.targetVolume) {
                manager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.targetVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                manager.handler.sendEmptyMessage(ZenvaVanManager.VOLUME_MSG_ID);
            }
        }

        try {
            // Each call ends with a 3-second sleep, and an interrupt only cuts that sleep short.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
