package cn.meltavo.vpass;

final class ActionQueueRunner implements Runnable {
	private String action;
	private String param;
	final CardsActivity activity;
	
	ActionQueueRunner(CardsActivity cardsactivity) {
        // The byte argument only selects the private constructor and is ignored.
        this(cardsactivity, (byte) 0);
    }

	private ActionQueueRunner(CardsActivity cardsactivity, byte marker) {
		super();
		activity = cardsactivity;
	}

	// Takes the next "action[:param]" entry; a "delay" entry waits param milliseconds
	public final void scheduleNext() {
        if (!activity.verifiedCodes.isEmpty()) {
            String queued = (String) activity.verifiedCodes.remove(0);
            String entry = queued;
            // "delay:500" posts this runner 500 ms later. "open" runs on the next post with a null
            // param, as does any entry with more than one colon.
            String[] parts = entry.split(":");
            action = parts[0];
            String value;
            if (parts.length == 2) {
                value = parts[1];
                param = value;
            } else {
                param = null;
            }

            String name = action;
            String delayAction = "delay";
            if (name.equals(delayAction)) {
                String delayText = param;
                // A delay entry without a numeric param throws NumberFormatException.
                long delay = Long.parseLong(delayText);
                activity.handler.postDelayed(this, delay);
            } else {
                activity.handler.post(this);
            }
        }
    }

	@Override
	public final void run() {
        activity.handleCommand(action, param);
        action = null;
        param = null;
        // Each run schedules the next, so entries execute one at a time, in queue order.
        if (!activity.verifiedCodes.isEmpty()) {
            scheduleNext();
        }
    }
}
