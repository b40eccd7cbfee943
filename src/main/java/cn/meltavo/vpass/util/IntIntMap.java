/*
 * Int-to-int hash map on parallel arrays with chaining: the key, value and next link of an entry
 * share one index, and buckets holds the newest entry index for each slot. Index 0 means no entry,
 * so entries start at 1, and size is one more than the number of pairs.
 */
package cn.meltavo.vpass.util;

/***
 * 整型键值对。
 * 
 */
public final class IntIntMap {

	private int buckets[];
	private int chain[];
	private int capacity;
	private int keys[];
	private int mask;
	private int values[];
	public int size;

	public IntIntMap() {
		allocate(512);
	}

	private static int[] resizeArray(int[] array, int newLength) {
		int[] resized = new int[newLength];
		System.arraycopy(array, 0, resized, 0, array.length);
		return resized;
	}

	private void allocate(int newCapacity) {
		capacity = newCapacity;
		buckets = new int[capacity];
		mask = capacity - 1;
		size = 1;
		keys = new int[capacity];
		chain = new int[capacity];
		values = new int[capacity];
	}

	public final int get(int key) {
		// Capacity is a power of two, so masking keeps the low bits; with 512 slots, key 1000
		// lands in bucket 488. A missing key returns -1, the same as a stored -1.
		int bucket = mask & key;
		for (int entry = buckets[bucket]; entry != 0; entry = chain[entry]) {
			if (key == keys[entry])
				return values[entry];
		}
		return -1;
	}

	public final void clear() {
		allocate(capacity);
	}

	public final boolean put(int key, int value) {
		int bucket = key & mask;
		for (int entry = buckets[bucket]; entry != 0; entry = chain[entry]) {
			// An existing key is never overwritten; false is returned and the old value stays.
			if (key == keys[entry])
				return false;
		}
		keys[size] = key;
		chain[size] = buckets[bucket];
		values[size] = value;
		buckets[bucket] = size;
		size++;
		// Once the arrays are full, capacity doubles and every chain is relinked under the wider
		// mask, while entries keep their indices.
		if (size >= keys.length) {
			int[] oldKeys = keys;
			capacity += capacity;
			keys = resizeArray(keys, capacity);
			values = resizeArray(values, capacity);
			buckets = new int[capacity];
			mask = capacity - 1;
			chain = new int[capacity];
			for (int index = 1; index < size; index++) {
				int newBucket = oldKeys[index] & mask;
				chain[index] = buckets[newBucket];
				buckets[newBucket] = index;
			}

		}
		return true;
	}
}
