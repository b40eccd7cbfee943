package cn.meltavo.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Settings every HttpClient reads on each request. */
public final class HttpConfig {
	/** -1 no proxy; 0 or 1 the APN's proxy from the system settings. */
	public static int proxyType = -1;
	/** Connect and read timeout in ms. */
	public static int timeout = 15 * 1000;

	/** Reads the whole body; contentLength may be -1 when unknown. */
	public static byte[] readBytes(InputStream in, int contentLength) throws IOException {
		// The length only sizes the buffer, 1024 when it is -1 or 0. Reading always continues to
		// end of stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at end of stream. A read of 0 just loops.
		while ((n = in.read(buffer)) >= 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
