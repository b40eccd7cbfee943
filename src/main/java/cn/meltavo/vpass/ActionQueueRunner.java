/*
 * Runs the activity's queued commands one at a time on its handler. scheduleNext takes an entry
 * off the front of commandQueue, and run passes it to handleCommand and then schedules the next
 * entry while any remain. The action and param fields carry one entry from scheduleNext to run.
 */
package cn.meltavo.vpass;

final class ActionQueueRunner implements Runnable {
	private String action;
	private String param;
	final CardsActivity activity;
	
	ActionQueueRunner(CardsActivity activity) {
		this.activity = activity;
	}

	// Takes the next "action[:param]" entry; a "delay" entry waits param milliseconds
	public final void scheduleNext() {
        if (!activity.commandQueue.isEmpty()) {
            String entry = (String) activity.commandQueue.remove(0);
            // Example: "delay:500" gives action "delay" and param "500"; an entry with no colon,
            // or with two or more colons, leaves param null.
            String[] parts = entry.split(":");
            action = parts[0];
            if (parts.length == 2) {
                param = parts[1];
            } else {
                param = null;
            }

            if (action.equals("delay")) {
                long delay = Long.parseLong(param);
                // The delay entry itself reaches handleCommand once the wait has passed, so later
                // entries start only after it.
                activity.handler.postDelayed(this, delay);
            } else {
                activity.handler.post(this);
            }
        }
    }

	@Override
	public final void run() {
        activity.handleCommand(action, param);
        // Both fields are cleared before the next entry is scheduled, so each entry starts from
        // null values.
        action = null;
        param = null;
        if (!activity.commandQueue.isEmpty()) {
            scheduleNext();
        }
    }
}
