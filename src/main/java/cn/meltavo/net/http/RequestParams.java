package cn.meltavo.net.http;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The key/value block every request sends and every reply carries. Values keep the types the wire
 * form decodes to (Integer, Long, Double, Boolean, String, byte[], Object[], nested RequestParams);
 * the typed getters convert from them.
 */
public final class RequestParams implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, so keys() lists keys in the order they were first put.
	 */
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public RequestParams() {
	}

	/**
	 * Parallel arrays: values must be at least as long as keys, and extra values are ignored. A
	 * repeated key keeps its last value.
	 */
	public RequestParams(String[] keys, Object[] values) {
		for (int i = 0; i < keys.length; i++)
			put(keys[i], values[i]);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public boolean has(String key) {
		return values.containsKey(key);
	}

	/** Any value as text; null when the key is absent or its value null. */
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key) {
		Object value = values.get(key);
		// Absent or non-numeric values give 0. Decimals are truncated, so 2.7 gives 2. A Long
		// outside int range wraps.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public long getLong(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public String[] getStringArray(String key) {
		Object value = values.get(key);
		// Null for an absent key or a value that is not an array. Null items stay null.
		if (!(value instanceof Object[]))
			return null;
		Object[] items = (Object[]) value;
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++)
			texts[i] = items[i] == null ? null : items[i].toString();
		return texts;
	}

	/** A decoded array; one that holds only strings comes back as a String[]. */
	public Object[] getArray(String key) {
		Object value = values.get(key);
		if (!(value instanceof Object[]))
			return null;
		// Any item that is neither null nor a String keeps the original array. An empty array
		// comes back as an empty String[].
		for (Object item : (Object[]) value)
			if (item != null && !(item instanceof String))
				return (Object[]) value;
		return getStringArray(key);
	}

	public String[] keys() {
		// A new array each call; changing it does not change the keys.
		return values.keySet().toArray(new String[values.size()]);
	}

	public int size() {
		return values.size();
	}
}
