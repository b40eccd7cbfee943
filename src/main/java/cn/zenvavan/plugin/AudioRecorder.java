/*
 * Captures 16-bit mono PCM with AudioRecord into a reused buffer, at the shared rate
 * ZenvaVanPlugin.sampleRate. Depending on DeviceConfig flags it uses the microphone or the
 * camcorder source. The constructor reads those flags, sizes the buffer and starts recording, and
 * the caller then polls readSamples. While autoRate is on, readSamples measures how many samples
 * arrive per second and moves the shared rate between 44100 and 8000, rebuilding the buffer and
 * the recorder. The rate is a shared static, so a change here also changes the rate
 * AudioPlayer.reset uses.
 */
package cn.zenvavan.plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public final class AudioRecorder {
	/**
	 * Takes the value from getMinBufferSize. It is used both as the length of the short buffer and
	 * as the size passed to AudioRecord.
	 */
	int bufferSize = 0;
	private AudioRecord recorder = null;
	private boolean recording = false;
	private short[] buffer = null;
	private boolean cannotRelease = false;
	private long startTime = 0;
	/**
	 * Sum of read() results since startTime; read into a short[] returns a count of shorts, so
	 * this counts samples.
	 */
	private int bytesRead = 0;
	/**
	 * Number of out-of-range measurements allowed at the current rate before readSamples takes its
	 * fallback branch.
	 */
	private int retryCount = 5;
	/**
	 * While true, readSamples measures the real sample speed. It is cleared once a rate is settled
	 * or the device is forced to 8000.
	 */
	private boolean autoRate = true;
	private PluginMarker callback = null;
	private RecordListener listener;
	
	private DeviceConfig config = DeviceConfig.getInstance();
	private int audioSource = AudioSource.MIC;
	private static boolean logEnabled = false;
	private static StringBuffer logBuffer=null;
	
	/**
	 * Appends one line to the shared static log, creating the buffer on first use.
	 */
	private static void log(String str){
		if(logEnabled){
			if(logBuffer==null)
				logBuffer = new StringBuffer();
			
			logBuffer.append(str);
			logBuffer.append('\n');
		}
	}
	
	public AudioRecorder() {
		// Devices flagged onlyLowRate fix the shared rate at 8000 and never measure speed.
		if(config.getOnlyLowRate()){
			ZenvaVanPlugin.sampleRate = 8000;
			autoRate = false;
		}
		cannotRelease = config.getCannotRelease();
		audioSource = AudioSource.MIC;
		if(config.getOnlyCameraAudioSource())
			audioSource = AudioSource.CAMCORDER;
		
		
		// The buffer must be sized first because the recorder is built with bufferSize. Recording
		// starts here, so readSamples() reads from the first call.
		allocateBuffer();
		startRecording();
	}

	private void allocateBuffer() {
		bufferSize = AudioRecord.getMinBufferSize(ZenvaVanPlugin.sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		buffer = new short[bufferSize];
	}

	private void createRecorder() {
		try {
			// Any earlier recorder is freed before a new one is made.
			release();
			recorder = new AudioRecord(audioSource, ZenvaVanPlugin.sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			log(e.getMessage());
			// If the rate is rejected, the rate falls back to 8000 (only while autoRate is on),
			// the buffer is resized, and the recorder is built once more. A second
			// IllegalArgumentException reaches the caller, and autoRate is then turned off.
			if (autoRate) {
				ZenvaVanPlugin.sampleRate = 8000;
			}
			allocateBuffer();

			release();
			recorder = new AudioRecord(audioSource, ZenvaVanPlugin.sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			this.autoRate = false;
		}
	}

	private void startRecording() {
		// Devices that cannot release reuse one recorder, made on the first start; stop() only
		// stops it.
		if (!cannotRelease || recorder == null) {
			createRecorder();
		}

		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			try {

				recorder.startRecording();
				this.recording = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				log(e.getMessage());
				// The recorder is rebuilt here but not started, so recording stays false and
				// readSamples does nothing until startRecording runs again.
				createRecorder();
			}
		}
	}

	public final void stop() {
		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			if (cannotRelease) {
				recorder.stop();
			} else {
				release();
			}
		}
	}

	public final void release() {
		// recording is cleared first, so readSamples stops reading at once.
		recording = false;
		if (recorder != null) {
			recorder.release();
		}
		recorder = null;
		
		if(logEnabled && logBuffer!=null){
			// Each release overwrites this file with the whole log collected so far, because the
			// stream does not append and logBuffer is never cleared.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/audiolog.txt");
			try {
				if(!file.exists()){
					file.createNewFile();
				}
				
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(logBuffer.toString().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void disableAutoRate() {
		autoRate = false;
	}

	public final void readSamples() {
		if (recording && recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
			try {
				if (autoRate) {
					long now = System.currentTimeMillis();

					long timeCost = now - startTime;
					// measure the real sample speed every two seconds and switch rate if it does not fit
					if (bytesRead > 0 && timeCost >= 2000) {
						// Example: 88,200 samples over 2,000 ms give 88,200 * 1000 / 2000 = 44,100
						// per second, which is inside 40,000 to 46,000.
						long speed = bytesRead * 1000 / timeCost;

						if (retryCount > 0) {
							// An in-range speed settles the rate. At 8000 it switches to 44100 and
							// restarts with a new buffer; at 44100 it keeps the rate. In both
							// cases measuring stops.
							if (speed >= 40000 && speed <= 46000) {
								if (ZenvaVanPlugin.sampleRate == 8000) {
									ZenvaVanPlugin.sampleRate = 44100;

									allocateBuffer();
									startRecording();

									this.autoRate = false;
									retryCount = 0;
								} else if (ZenvaVanPlugin.sampleRate == 44100) {
									this.autoRate = false;
									retryCount = 0;
								}
							} else {
								// Each out-of-range measurement uses one retry; after five, the
								// else branch below decides.
								--retryCount;
							}
						} else {
							// Once retries are spent, an out-of-range speed at 44100 drops the
							// rate to 8000 and keeps measuring. retryCount stays 0, so the next
							// window lands here again, and at 8000 it resets the retries to 5.
							if (ZenvaVanPlugin.sampleRate == 44100
									&& (speed < 40000 || speed > 46000)) {
								ZenvaVanPlugin.sampleRate = 8000;

								allocateBuffer();
								startRecording();
								this.autoRate = true;
							} else {
								retryCount = 5;
							}
						}
						// Clearing startTime lets the block below open a new two-second window
						// from now.
						bytesRead = 0;
						startTime = 0;
					}
					// The first call starts the first window here; nothing is measured until
					// bytesRead is positive and 2000 ms have passed.
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
					}
				}
				
				// The count of shorts read feeds the speed measurement above.
				bytesRead += recorder.read(buffer, 0, bufferSize);
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
