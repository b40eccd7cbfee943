package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics v2's EasyTracker, which has no served package: it keeps the
 * activities started and stopped and hands out one Tracker that keeps what it is given.
 */
public final class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public final List<String> activities = new ArrayList<String>();
	public Context context;

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void activityStart(Activity activity) {
		activities.add("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		activities.add("stop " + activity.getClass().getSimpleName());
	}
}
