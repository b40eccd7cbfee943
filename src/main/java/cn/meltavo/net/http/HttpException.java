package cn.meltavo.net.http;

/** A reply that is not a readable answer of the server: a bad HTTP status or body. */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; no cause is kept.
	 */
	public HttpException(String message) {
		super(message);
	}
}
