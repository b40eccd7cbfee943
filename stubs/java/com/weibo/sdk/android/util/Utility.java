package com.weibo.sdk.android.util;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/** Stand-in for the Sina Weibo SDK's HTTP helpers. */
public final class Utility {
	/** Posts the bundle's strings and one file as multipart/form-data; returns the body. */
	public static String uploadFile(String url, Bundle params, String field, String fileName, String mime, byte[] data) {
		String boundary = "----stub" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (String key : params.keySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
						+ params.getString(key) + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (in != null && (n = in.read(buffer)) >= 0)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} catch (IOException ex) {
			return null;
		}
	}

	/** Parses a query string ("a=1&b=2") into a bundle. */
	public static Bundle parseQuery(String query) {
		Bundle bundle = new Bundle();
		if (query == null)
			return bundle;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			try {
				bundle.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IOException ex) {
				bundle.putString(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return bundle;
	}
}
