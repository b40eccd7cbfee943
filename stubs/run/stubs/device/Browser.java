package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The phone's browser engine behind a WebView, which Robolectric does not run: it requests the
 * page last loaded and hands each redirect to the WebView's client, as the engine does.
 */
public final class Browser {
	/** Follows the page last loaded into the view; returns the status of the last answer. */
	public static int follow(WebView view) throws IOException {
		String url = shadowOf(view).getLastLoadedUrl();
		for (int hop = 0; hop < 5; hop++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(false);
			int status = conn.getResponseCode();
			String next = conn.getHeaderField("Location");
			conn.disconnect();
			if (next == null || shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next))
				return status;
			url = next;
		}
		return -1;
	}
}
