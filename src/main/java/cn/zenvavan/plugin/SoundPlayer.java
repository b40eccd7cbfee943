/*
 * Singleton that starts an audio player on construction and feeds it PCM data through a background
 * ReadTask loop. encodeData stores the latest PCM buffer, startReading creates the loop, and each
 * pass calls readData to hand that buffer to the player. The loop starts paused, because
 * MonitorThread begins with paused set, so nothing is written until resume() runs after
 * startReading. pause and resume toggle both the player and the loop, and release tears everything
 * down and clears the instance.
 */
package cn.zenvavan.plugin;

/**
 * Lazily created singleton. release() clears the instance, so the next getInstance() builds a new
 * player.
 */
public final class SoundPlayer {
	private CallbackTask callbackTask;
	private AudioPlayer player;
	private ReadTask readTask;

    AudioRecorder recorder;

    /**
     * Latest buffer from encodeData, handed to the player on every loop pass until it is replaced;
     * it stays null until encodeData runs.
     */
    private short[] pcmData;

    private static SoundPlayer instance;
    
    private SoundPlayer() {
    	ZenvaVanPlugin.wnfcInit();
        player = new AudioPlayer();
        player.startPlayback();  
    }
    
    public static SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();

        return instance;
    }
    
    public final void startReading() {
        // The null check stops a second call from starting another thread, and release() nulls the
        // task so a later call can start a fresh one.
        if (readTask == null) {
        	readTask = new ReadTask(this);
        	readTask.start();
        }
    }

    public final void encodeData(byte[] data) {
        if (player != null)
            pcmData = ZenvaVanPlugin.wnfcEncodeData2PCM(data);
    } 
    
    public final void pause() {
        if (readTask!=null)
        	readTask.pauseWork();
        if (player!=null)
            player.pausePlayback();
    }
    
    public final void resume() {    	
        if (player!=null)
            player.resumePlayback();
        if (readTask!=null)
        	readTask.resumeWork();
    }
    
    public final boolean isPaused() {
    	// With no reader started, the player reports that it is not paused.
    	return readTask==null?false:readTask.isPaused();
    }

    /**
     * Returns the player's writeSamples result, or 0 once release() has nulled the player.
     */
    public final int readData() {
        int ret = 0;
        
        if (player != null) {
            player.setSamples(pcmData);
            ret = player.writeSamples(); 
        }
        
        return ret;
    }
    
    /**
     * Stops the callback task, then the reader, then frees the player and recorder.
     */
    public final void release() {
    	if (callbackTask != null) {
    		if (callbackTask != null) {
    			callbackTask.pauseWork();
    		}
    		if (recorder != null) {
    			recorder.stop();
    		}
			callbackTask.shutdown();
		}
    	callbackTask = null;

		if (readTask != null) {
			// The loop and the player are paused first; shutdown then interrupts the thread, so a
			// loop blocked in wait exits through run's exception catch.
			pause();
			readTask.shutdown();
		}
		readTask = null;

        if (player != null) {
            player.release(); 
        }

        if (recorder != null) {
        	recorder.release();
        }
        
        recorder = null;
        player  = null;
        
        // Clearing the instance makes the next getInstance() build and start a new player.
        instance = null;
    }

    public final AudioPlayer getAudioPlayer() {
        return player;
    }

    public final AudioRecorder getRecorder() {
        return recorder;
    }  
}
