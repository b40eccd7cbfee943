package cn.zenvavan.plugin;

final class CallbackTask extends MonitorThread {
	SoundPlayer manager;
	
	@Override
	public final void doWork() {
		// Each loop pass reads recorder audio, but only while the player's callback is set.
		if (manager.callback != null) {
			manager.callback.readSamples();
	    }
	}
}
