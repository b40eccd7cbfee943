package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Analytics v2's Tracker: keeps the views and events it is given. */
public final class Tracker {
	public final List<String> views = new ArrayList<String>();
	public final List<String> events = new ArrayList<String>();
	public String campaign;
	public String appInstallerId;

	public void trackView(String view) {
		views.add(view);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		events.add(category + "/" + action + "/" + label + "/" + value);
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public void setAppInstallerId(String appInstallerId) {
		this.appInstallerId = appInstallerId;
	}
}
