package cn.meltavo.core.app;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's local store: serialized objects by long key, kept in memory and in files under the
 * app's folder on external storage, and the folders of the image caches.
 */
public final class AppInitializer {

	/** Cached objects; removals reach the files on commit. */
	public static final class Store {
		/**
		 * Keys here are served without touching the files; a key mapped to null still counts as
		 * present and loads as null.
		 */
		private final HashMap<Long, Object> objects = new HashMap<Long, Object>();
		/**
		 * Keys removed since the last commit. Their files still exist until commit, but load
		 * treats them as absent; save takes a key back out.
		 */
		private final HashSet<Long> removed = new HashSet<Long>();

		public synchronized void remove(long key) {
			objects.remove(key);
			removed.add(key);
		}

		/** Drops the objects held in memory; they are read again from the files. */
		public synchronized void reset() {
			objects.clear();
		}

		/**
		 * Only files of keys still marked removed are deleted, so a key saved again before commit
		 * keeps its file.
		 */
		public synchronized void commit() {
			for (Long key : removed)
				file(key).delete();
			removed.clear();
		}
	}

	public static final Store store = new Store();
	private static File root;

	public static void start() {
		// root is set before init runs, so init's call back into start happens at most once.
		root = new File(Environment.getExternalStorageDirectory(), "zenvavan");
		init();
	}

	public static void init() {
		if (root == null)
			start();
		new File(root, "store").mkdirs();
	}

	/**
	 * Commit comes before reset so pending removals reach the files before memory is dropped.
	 */
	public static void shutdown() {
		store.commit();
		store.reset();
	}

	private static File file(long key) {
		// Files are named by the key in hex: 255 gives "ff", and -1 gives "ffffffffffffffff".
		return new File(new File(root, "store"), Long.toHexString(key));
	}

	public static String getDirPath(String name) {
		init();
		File dir = new File(root, name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static void save(long key, Object value) {
		init();
		// Memory is updated before the write, so a failed write still leaves the value loadable
		// until reset.
		synchronized (store) {
			store.objects.put(key, value);
			store.removed.remove(key);
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
				try {
					out.writeObject((Serializable) value);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The object saved under key, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T load(long key) {
		init();
		synchronized (store) {
			if (store.objects.containsKey(key))
				return (T) store.objects.get(key);
			File file = file(key);
			if (store.removed.contains(key) || !file.exists())
				return null;
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					Object value = in.readObject();
					// Loaded values are cached, so later loads skip the file until reset.
					store.objects.put(key, value);
					return (T) value;
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/** Forgets every stored object, as on sign-out. */
	public static void clearLocalStore() {
		init();
		synchronized (store) {
			store.objects.clear();
			store.removed.clear();
			// listFiles returns null when the folder is missing or unreadable.
			File[] files = new File(root, "store").listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
	}
}
