package cn.zenvavan.plugin;

import cn.meltavo.net.http.RequestParams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values in the tagged form DataReader reads: a one-byte type tag, then little-endian data.
 */
public final class DataWriter {
	private final OutputStream out;

	public DataWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Little-endian: 0x01020304 goes out as 04 03 02 01, because write keeps only the low 8 bits.
	 */
	private void writeInt(int v) throws IOException {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}

	private void writeLong(long v) throws IOException {
		// Low word first, so all eight bytes are little-endian.
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}

	/** One length byte, or 255 and a 4-byte length; then two bytes a char, low first. */
	private void writeString(String s) throws IOException {
		// Lengths 0 to 254 fit the one byte. 255 is the marker, so a 255-char string takes the
		// 4-byte form.
		if (s.length() < 255) {
			out.write(s.length());
		} else {
			out.write(255);
			writeInt(s.length());
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each char is one UTF-16 unit, so a surrogate pair goes as two chars. The length
			// counts units, not code points.
			out.write(c);
			out.write(c >>> 8);
		}
	}

	public final void writeObject(Object value) throws IOException {
		if (value == null) {
			out.write(0);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			out.write(1);
			// Short and Byte widen to the same tag-1 int as Integer, so the reader gets an int
			// back.
			writeInt(((Number) value).intValue());
		} else if (value instanceof Long) {
			out.write(2);
			writeLong((Long) value);
		} else if (value instanceof String) {
			out.write(3);
			writeString((String) value);
		} else if (value instanceof byte[]) {
			byte[] data = (byte[]) value;
			out.write(4);
			writeInt(data.length);
			out.write(data);
		} else if (value instanceof Object[]) {
			// Only reference arrays match; int[] and other primitive arrays except byte[] fall
			// through to the unsupported-type error.
			Object[] items = (Object[]) value;
			out.write(10);
			writeInt(items.length);
			for (Object item : items)
				writeObject(item);
		} else if (value instanceof Boolean) {
			out.write(11);
			out.write((Boolean) value ? 1 : 0);
		} else if (value instanceof Double || value instanceof Float) {
			out.write(17);
			// Float is widened to double under tag 17, so the reader gets a double.
			writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
		} else if (value instanceof RequestParams) {
			RequestParams params = (RequestParams) value;
			// The reader takes the count as one signed byte, so a block holds at most 127 pairs.
			if (params.size() > 127)
				throw new IOException("too many keys: " + params.size());
			out.write(15);
			// The size check above keeps this within one byte.
			out.write(params.size());
			for (String key : params.keys()) {
				writeString(key);
				writeObject(params.get(key));
			}
		} else {
			throw new IOException("unsupported type: " + value.getClass().getName());
		}
	}
}
