/*
 * Worker loop that, on each pass, has the player's recorder read samples whenever a recorder is
 * set.
 */
package cn.zenvavan.plugin;

final class CallbackTask extends MonitorThread {
	SoundPlayer player;
	
	@Override
	public final void doWork() {
		if (player.recorder != null) {
			player.recorder.readSamples();
	    }
	}
}
