package cn.zenvavan.plugin;

/**
 * Repeats doWork() until shutdown(). The thread starts paused and waits for resumeWork() before
 * its first pass.
 */
public abstract class MonitorThread extends Thread {
	private Object lock = new Object();
	private volatile boolean running = false;
	private volatile boolean paused  = true;

	public MonitorThread() {
		running = true;
	}
	
	abstract public void doWork();

	final public void pauseWork() {
		// Only sets the flag. The thread waits at the top of its next pass, never in the middle of
		// doWork().
		paused = true;
	}

	/**
	 * Call this on resume.
	 */
	final public void resumeWork() {
		synchronized (lock) {
			paused = false;
			lock.notify();
		}
	}

	/*
	 * Call this on destroy.
	 */
	final public void shutdown() {
		running = false;
		// Interrupting ends a pending wait(). The exception handler then stops the loop.
		interrupt();
		paused = false;
	}

	public final boolean isPaused() {
		return paused;
	}
	
	/*
	 * Event loop
	 */
	@Override
	public void run() {
		while (running) {
			try {
				// Can't call wait() outside synchronized block. paused is read under the lock, so a
				// resumeWork() just before the wait is not missed.
				synchronized (lock) {
					if (paused) {
						lock.wait();
					}
				}
				doWork();
			} catch (Exception e) {
				// Any exception ends the loop for good.
				running = false;
			}
		}
	}
}
