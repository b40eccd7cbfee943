/*
 * Growable byte buffer. write appends whole arrays, growing storage when needed, and toByteArray
 * returns a copy of exactly the bytes written so far.
 */
package cn.zenvavan.plugin;

public final class ByteArrayBuilder {

	private byte[] data;
	private int size;

	public ByteArrayBuilder() {
		data = new byte[1024];
	}


	public final void write(byte[] buffer) {
		
		if (this.size + buffer.length > data.length) {
			// Capacity doubles, or grows to the exact need if doubling is not enough; e.g. size
			// 1000 plus 100 needs 1100, so 1024 grows to 2048.
			int needed = this.size + buffer.length;
			int capacity = data.length * 2;
			if (capacity < needed) {
				capacity = needed;
			}
			byte[] old = this.data;
			this.data = new byte[capacity];
			System.arraycopy(old, 0, this.data, 0, old.length);
		}

		System.arraycopy(buffer, 0, data, size, buffer.length);
		this.size += buffer.length;
	}

	public final byte[] toByteArray() {
		byte[] result = new byte[this.size];
		System.arraycopy(this.data, 0, result, 0, this.size);
		return result;
	}
}
