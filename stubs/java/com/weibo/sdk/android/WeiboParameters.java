package com.weibo.sdk.android;

import java.util.LinkedHashMap;

/** Stand-in for the Sina Weibo SDK's request parameters, in the order added. */
public class WeiboParameters {
	public final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	/** Adds a parameter. */
	public void add(String key, String value) {
		values.put(key, value);
	}

	/** A parameter's value, or null. */
	public String getValue(String key) {
		return values.get(key);
	}

	/** Clears the parameters. */
	public void clear() {
		values.clear();
	}
}
