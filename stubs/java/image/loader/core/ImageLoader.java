package image.loader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's image loader library, outside code that can't be had: it fetches each
 * image over HTTP into its cache folder, keeps decoded bitmaps in memory up to a byte limit, shows
 * them in the view and hands them to the callback on the main thread.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Cache cache = new Cache();
	private ExecutorService worker;
	private File cacheDir;
	private Object sizeCallback;
	private ImageCallback callback;

	/** Bitmaps in memory, those on disk, and the failures by url. */
	public final class Cache {
		private final LinkedHashMap<String, Bitmap> memory = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
		private final HashMap<String, String> errors = new HashMap<String, String>();
		private int limit = 1024 * 1024;
		private int bytes;

		/** The bitmap held in memory; one its user has recycled is dropped. */
		public synchronized Bitmap getBitmap(String url) {
			Bitmap bitmap = url == null ? null : memory.get(url);
			if (bitmap != null && bitmap.isRecycled()) {
				memory.remove(url);
				bytes -= bitmap.getByteCount();
				return null;
			}
			return bitmap;
		}

		/** Reads the bitmap from the cache folder, or null. */
		public Bitmap loadBitmap(String url) {
			if (url == null || cacheDir == null)
				return null;
			File file = file(url);
			Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
			if (bitmap != null)
				put(url, bitmap);
			return bitmap;
		}

		public synchronized String getError(String url) {
			return url == null ? null : errors.get(url);
		}

		synchronized void put(String url, Bitmap bitmap) {
			Bitmap old = memory.put(url, bitmap);
			if (old != null)
				bytes -= old.getByteCount();
			bytes += bitmap.getByteCount();
			java.util.Iterator<Map.Entry<String, Bitmap>> it = memory.entrySet().iterator();
			while (bytes > limit && memory.size() > 1 && it.hasNext()) {
				Map.Entry<String, Bitmap> eldest = it.next();
				if (eldest.getKey().equals(url))
					continue;
				bytes -= eldest.getValue().getByteCount();
				it.remove();
			}
			errors.remove(url);
		}
	}

	public ImageLoader(Context context) {
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null)
			instance = new ImageLoader(context);
		return instance;
	}

	public void init() {
	}

	public void setCacheDir(String path) {
		cacheDir = new File(path);
		cacheDir.mkdirs();
	}

	public void setMemoryLimit(int limit) {
		cache.limit = limit;
	}

	public void setSizeCallback(Object size) {
		sizeCallback = size;
	}

	public Object getStampSize() {
		return sizeCallback;
	}

	public void setCallback(ImageCallback callback) {
		this.callback = callback;
	}

	public ImageCallback getCallback() {
		return callback;
	}

	public Cache getCache() {
		return cache;
	}

	public synchronized void start() {
		if (worker == null)
			worker = Executors.newSingleThreadExecutor();
	}

	public void prepare() {
		start();
	}

	public synchronized void release() {
		if (worker != null)
			worker.shutdownNow();
		worker = null;
	}

	private File file(String url) {
		return new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	public void displayImage(ImageView view, String url) {
		displayImage(view, url, null);
	}

	/** Shows the image at url in view, from memory at once or after fetching it. */
	public void displayImage(final ImageView view, final String url, final DisplayOptions options) {
		Bitmap cached = cache.getBitmap(url);
		if (cached != null) {
			deliver(view, cached, options);
			return;
		}
		if (options != null && options.placeholder != null)
			view.setImageBitmap(options.placeholder);
		start();
		worker.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap != null)
					main.post(new Runnable() {
						public void run() {
							deliver(view, bitmap, options);
						}
					});
			}
		});
	}

	private void deliver(ImageView view, Bitmap bitmap, DisplayOptions options) {
		view.setImageBitmap(bitmap);
		if (callback != null)
			callback.onLoaded(view, bitmap, options);
	}

	private Bitmap fetch(String url) {
		Bitmap bitmap = cache.loadBitmap(url);
		if (bitmap != null)
			return bitmap;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0)
				body.write(buffer, 0, n);
			in.close();
			byte[] data = body.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null)
				throw new IOException("not an image");
			if (cacheDir != null) {
				FileOutputStream out = new FileOutputStream(file(url));
				out.write(data);
				out.close();
			}
			cache.put(url, bitmap);
			return bitmap;
		} catch (IOException e) {
			synchronized (cache) {
				cache.errors.put(url, e.toString());
			}
			return null;
		}
	}
}
