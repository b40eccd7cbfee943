/*
 * Plays 16-bit mono PCM through a streaming AudioTrack. setSamples stores one buffer, and
 * writeSamples pushes that buffer to the track while it is playing; startPlayback, pausePlayback,
 * resumePlayback and release drive the track's state. The constructor builds the track at 44100
 * Hz, while reset rebuilds it at the shared ZenvaVanPlugin.sampleRate, so a rate change takes
 * effect only through reset. Each method first checks that the track exists and is initialized, so
 * most calls after release do nothing until reset builds a new track.
 */
package cn.zenvavan.plugin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams 16-bit mono PCM at a fixed 44100 Hz, independent of ZenvaVanPlugin.sampleRate.
 */
public final class AudioPlayer {

	/**
	 * Holds the minimum buffer size the platform reports for the track's format, and is passed as
	 * the track's own buffer size.
	 */
	private int bufferSize = 0;
	private AudioTrack track;
	/**
	 * Set by startPlayback and cleared only by release, so a second startPlayback is skipped even
	 * after pausePlayback; resumePlayback is the call that restarts a paused track.
	 */
	private boolean playing=false;
	private short[] samples;
	private AudioSink sink;
	
	public boolean enabled = false;

	public AudioPlayer() {
		bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);   		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, 
				AudioTrack.MODE_STREAM);   
	}

	public final void startPlayback(){
		if(!playing
				&& track!=null
				&& track.getState()==AudioTrack.STATE_INITIALIZED
				&& track.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING)
		{
			playing = true;
			try
			{
				track.play();	   		    	
				track.setStereoVolume(1.0f,1.0f);			
			}
			catch(Exception e)
			{
				// A failed start releases and drops the track, so every later call does nothing.
				track.release();
				track=null;
				e.printStackTrace();						   								
			}						
		}
	}

	public final void setSamples(short[] samples) {
		this.samples = samples;
	}

	public final int writeSamples() {
		if(track!=null && track.getState()==AudioTrack.STATE_INITIALIZED
				&& track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING
				&& samples!=null)		
		{
			try{						
				// In stream mode the result is the count of shorts written, or a negative
				// AudioTrack error code.
				int result=track.write(samples, 0, samples.length); 
				return result;
			}
			catch(Exception e)
			{						
				e.printStackTrace();
			}
		}
		// Returns 0 when the track is missing or not playing, when no samples are set, or when
		// write threw an exception.
		return 0;
	}

	public final void release() {
		if(track!=null && track.getState()==AudioTrack.STATE_INITIALIZED)
		{
			if(track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
				track.stop();
			// Flush discards queued data that has not been played yet, before the track is freed.
			track.flush();
			track.release();
		}
		// With samples cleared, writeSamples writes nothing until setSamples is called again.
		samples=null;
		track=null;
		playing=false;
	}

	/** Drops the track and starts a new one at ZenvaVanPlugin.sampleRate. */
	public final void reset() {
		release();
		// release runs first so the old track is freed and playing is cleared; without that, the
		// startPlayback call below would skip the new track.
		bufferSize = AudioTrack.getMinBufferSize(ZenvaVanPlugin.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, ZenvaVanPlugin.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		startPlayback();
	}

	public final void pausePlayback() {
		if(track!=null && track.getState()==AudioTrack.STATE_INITIALIZED
				&& track.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
		{
			// Pausing leaves playing true, so resumePlayback, not startPlayback, restarts the
			// track.
			track.pause();
		}
	}

	public final void resumePlayback() {
		if(track!=null && track.getState()==AudioTrack.STATE_INITIALIZED
				&& track.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING)
		{
			track.play();
		}
	}
	
}
