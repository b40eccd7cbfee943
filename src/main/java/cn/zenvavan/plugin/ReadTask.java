/*
 * Worker loop that calls the owning SoundPlayer's readData on every pass, until paused or shut
 * down.
 */
package cn.zenvavan.plugin;

final class ReadTask extends MonitorThread {
	final SoundPlayer manager;
	ReadTask(SoundPlayer soundPlayer) {
		manager = soundPlayer;
	}
	@Override
	public final void doWork() {
		manager.readData();
	}
}
