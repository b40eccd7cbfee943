package cn.zenvavan.plugin;

/**
 * Lazily created singleton. release() clears the instance, so the next getInstance() builds a new
 * player and decoder.
 */
public final class SoundPlayer {
	private CallbackTask listener;
	private AudioPlayer decoder;
	private ReadTask readTask;

    AudioRecorder callback;

    private short[] pcmData;

    private static SoundPlayer instance;
    
    private SoundPlayer() {
    	// The plugin is initialised before the first AudioPlayer is created, and playback is
    	// already running when construction finishes.
    	ZenvaVanPlugin.wnfcInit();
        decoder = new AudioPlayer();
        decoder.startPlayback();  
    }
    
    public static SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();

        return instance;
    }
    
    /**
     * Only one ReadTask is ever started. It begins paused, so no samples are written until
     * resume().
     */
    public final void startReading() {
        if (readTask == null) {
        	readTask = new ReadTask(this);
        	readTask.start();
        }
    }

    public final void encodeData(byte[] data) {
        if (decoder != null)
            pcmData = ZenvaVanPlugin.wnfcEncodeData2PCM(data);
    } 
    
    public final void pause() {
        // The reader is paused before the player, so it stops writing before playback pauses.
        if (readTask!=null)
        	readTask.pauseWork();
        if (decoder!=null)
            decoder.pausePlayback();
    }
    
    public final void resume() {    	
        // The player resumes before the reader, so writes go to running playback.
        if (decoder!=null)
            decoder.resumePlayback();
        if (readTask!=null)
        	readTask.resumeWork();
    }
    
    public final boolean isPaused() {
    	return readTask==null?false:readTask.isPaused();
    }

    public final int readData() {
        int ret = 0;
        
        if (decoder != null) {
        	   if (decoder == null) {
        	        decoder = new AudioPlayer();
        	        decoder.startPlayback();    
        	    }
            decoder.setSamples(pcmData);
            ret = decoder.writeSamples(); 
        }
        
        return ret;
    }
    
    /**
     * Stops the callback task, then the reader, then frees the decoder and recorder.
     */
    public final void release() {
    	if (listener != null) {
    		if (listener != null) {
    			listener.pauseWork();
    		}
    		if (callback != null) {
    			callback.stop();
    		}
			listener.shutdown();
		}
    	listener = null;

		if (readTask != null) {
			pause();
			readTask.shutdown();
		}
		readTask = null;

        if (decoder != null) {
            decoder.release(); 
        }

        if (callback != null) {
        	callback.release();
        }
        
        callback = null;
        decoder  = null;
        
        instance = null;
    }

    public final AudioPlayer getAudioPlayer() {
        return decoder;
    }

    public final AudioRecorder getCallback() {
        return callback;
    }  
}
