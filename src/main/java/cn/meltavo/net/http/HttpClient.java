package cn.meltavo.net.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import cn.zenvavan.plugin.DataReader;
import cn.zenvavan.plugin.DataWriter;

/**
 * Posts a task's params to {url}/{task} in the tagged form of DataWriter and reads the reply, a
 * key/value block with "error" and "data".
 */
public final class HttpClient {
	private final URL url;

	public HttpClient(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	private static Proxy apnProxy() {
		@SuppressWarnings("deprecation")
		String host = android.net.Proxy.getDefaultHost();
		@SuppressWarnings("deprecation")
		int port = android.net.Proxy.getDefaultPort();
		// No proxy when the system reports no host or a port of zero or less.
		return host == null || port <= 0 ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	public HttpResponse request(String path, RequestParams params) throws IOException, HttpException {
		URL target = new URL(url, url.getPath() + "/" + path);
		// A negative proxyType, or no APN proxy, means a direct connection.
		Proxy proxy = HttpConfig.proxyType >= 0 ? apnProxy() : null;
		HttpURLConnection conn = (HttpURLConnection) (proxy != null ? target.openConnection(proxy) : target.openConnection());
		try {
			conn.setConnectTimeout(HttpConfig.timeout);
			conn.setReadTimeout(HttpConfig.timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// The body is built in memory first so its exact length can be set for fixed-length
			// streaming.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new DataWriter(body).writeObject(params);
			conn.setFixedLengthStreamingMode(body.size());
			OutputStream out = conn.getOutputStream();
			body.writeTo(out);
			out.close();

			int status = conn.getResponseCode();
			// Any status but 200 throws before the body is read.
			if (status != HttpURLConnection.HTTP_OK)
				throw new HttpException("HTTP " + status);
			InputStream in = conn.getInputStream();
			byte[] data = HttpConfig.readBytes(in, conn.getContentLength());
			in.close();
			Object reply;
			try {
				reply = new DataReader(new ByteArrayInputStream(data)).readObject();
			} catch (RuntimeException e) {
				throw new HttpException(e.getMessage());
			} catch (IOException e) {
				throw new HttpException("bad reply: " + e);
			}
			// The top level must be a key/value block. A missing "error" or "data" comes back as
			// null.
			if (!(reply instanceof RequestParams))
				throw new HttpException("bad reply");
			HttpResponse response = new HttpResponse();
			response.error = ((RequestParams) reply).getString("error");
			response.data = ((RequestParams) reply).get("data");
			return response;
		} finally {
			// Runs on every path, including throws.
			conn.disconnect();
		}
	}
}
