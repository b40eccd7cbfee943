package cn.meltavo.net.http;

/** A server reply: a non-empty error is the server's message, else data is the result. */
public final class HttpResponse {
	/**
	 * Null when the reply has no "error" entry.
	 */
	public String error;
	/**
	 * Null when the reply has no "data" entry.
	 */
	public Object data;
}
