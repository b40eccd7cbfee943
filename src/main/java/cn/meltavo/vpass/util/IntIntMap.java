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

	private static int[] resizeArray(int[] a, int i) {
		int[] a1 = new int[i];
		System.arraycopy(a, 0, a1, 0, a.length);
		return a1;
	}

	private void allocate(int i) {
		capacity = i;
		buckets = new int[capacity];
		mask = capacity - 1;
		// Slot 0 is never used, so size starts at 1 and the entry count is size minus 1.
		size = 1;
		keys = new int[capacity];
		chain = new int[capacity];
		values = new int[capacity];
	}

	public final int get(int i) {
		int j = mask & i;
		for (int k = buckets[j]; k != 0; k = chain[k]) {
			if (i == keys[k])
				return values[k];
		}
		// Returns -1 for a missing key, which cannot be told apart from a stored value of -1.
		return -1;
	}

	public final void clear() {
		allocate(capacity);
	}

	/**
	 * Never overwrites: returns false and keeps the old value when the key already exists.
	 */
	public final boolean put(int i, int val) {
		int j = i & mask;
		for (int k = buckets[j]; k != 0; k = chain[k]) {
			if (i == keys[k])
				return false;
		}
		keys[size] = i;
		chain[size] = buckets[j];
		values[size] = val;
		buckets[j] = size;
		size++;
		if (size >= keys.length) {
			int[] ai = keys;
			// Doubling keeps capacity a power of two, e.g. 512 to 1024 gives mask 1023.
			capacity += capacity;
			keys = resizeArray(keys, capacity);
			values = resizeArray(values, capacity);
			buckets = new int[capacity];
			mask = capacity - 1;
			chain = new int[capacity];
			// Chains are rebuilt from the old keys because the new mask puts keys into different
			// buckets.
			for (int l = 1; l < size; l++) {
				int i1 = ai[l] & mask;
				chain[l] = buckets[i1];
				buckets[i1] = l;
			}

		}
		return true;
	}
}
