package cn.meltavo.vpass.util;

import android.util.Base64;

/** Base64 for the byte values UserPrefs keeps as text. */
public final class b64 {
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
