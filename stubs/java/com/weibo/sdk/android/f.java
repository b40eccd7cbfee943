package com.weibo.sdk.android;

import java.util.LinkedHashMap;

/** Stand-in for the Sina Weibo SDK's request parameters, in the order added. */
public class f {
	public final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	/** Adds a parameter. */
	public void a(String key, String value) {
		values.put(key, value);
	}

	/** A parameter's value, or null. */
	public String b(String key) {
		return values.get(key);
	}

	/** Clears the parameters. */
	public void b() {
		values.clear();
	}
}
