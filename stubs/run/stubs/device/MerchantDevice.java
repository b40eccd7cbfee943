package stubs.device;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the merchant's stamp device on the NFC side, which is not rebuilt: it answers a
 * request frame with a reply frame of the same session carrying a stamp code. Frames are a 2-byte
 * length, a flag (0x66 request, 0x67 reply), a 4-byte session, the payload and a 4-byte hash of
 * what precedes it, all little-endian; the reply's payload is one int: the code's digit count in
 * bits 24-27 and its value in the low 24 bits.
 */
public final class MerchantDevice {
	/** The session of a request frame. */
	public static int session(byte[] request) {
		return (request[3] & 0xff) | (request[4] & 0xff) << 8 | (request[5] & 0xff) << 16 | (request[6] & 0xff) << 24;
	}

	/** The payload of a request frame. */
	public static byte[] payload(byte[] request) {
		int length = (request[0] & 0xff) | (request[1] & 0xff) << 8;
		byte[] payload = new byte[length - 7];
		System.arraycopy(request, 7, payload, 0, payload.length);
		return payload;
	}

	/** The reply to a request: the same session, carrying the code. */
	public static byte[] reply(byte[] request, String code) {
		int value = code.length() << 24 | Integer.parseInt(code);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int length = 2 + 1 + 4 + 4;
		frame.write(length);
		frame.write(length >>> 8);
		frame.write(0x67);
		writeInt(frame, session(request));
		writeInt(frame, value);
		int hash = 328769;
		for (byte b : frame.toByteArray())
			hash = hash * 1313131 + (b & 0xff);
		writeInt(frame, hash);
		return frame.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}
}
