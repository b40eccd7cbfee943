package cn.zenvavan.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

import cn.meltavo.net.http.RequestParams;

/** The tagged form: what DataWriter writes, DataReader reads back. */
public class WireFormTest {
	static Object roundTrip(Object value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DataWriter(out).writeObject(value);
		return new DataReader(new ByteArrayInputStream(out.toByteArray())).readObject();
	}

	@Test
	public void everyTagReadsBack() throws IOException {
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 300; i++)
			longText.append((char) ('一' + i));
		RequestParams nested = new RequestParams();
		nested.put("n", Integer.valueOf(-7));
		RequestParams params = new RequestParams();
		// A null value still keeps its key, so the key arrays match.
		params.put("null", null);
		params.put("int", Integer.valueOf(513));
		params.put("long", Long.valueOf(1765000000000L));
		params.put("text", "卡包");
		params.put("longText", longText.toString());
		params.put("bytes", new byte[] { 1, 2, (byte) 255 });
		params.put("array", new String[] { "online", "pin" });
		params.put("bool", Boolean.TRUE);
		params.put("double", Double.valueOf(31.230416));
		params.put("nested", nested);

		RequestParams read = (RequestParams) roundTrip(params);
		// Keys come back in the order they were written.
		assertArrayEquals(params.keys(), read.keys());
		assertNull(read.get("null"));
		assertEquals(513, read.get("int"));
		assertEquals(1765000000000L, read.get("long"));
		assertEquals("卡包", read.get("text"));
		assertEquals(longText.toString(), read.get("longText"));
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, (byte[]) read.get("bytes"));
		assertArrayEquals(new String[] { "online", "pin" }, read.getStringArray("array"));
		assertEquals(Boolean.TRUE, read.get("bool"));
		// A delta of 0 demands the exact same double.
		assertEquals(31.230416, (Double) read.get("double"), 0);
		assertEquals(-7, ((RequestParams) read.get("nested")).getInt("n"));
	}

	@Test
	public void anUnknownTagFails() throws IOException {
		try {
			// Tag 99 is unknown, and the reader throws an unchecked exception rather than an
			// IOException.
			new DataReader(new ByteArrayInputStream(new byte[] { 99 })).readObject();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test(expected = EOFException.class)
	public void aShortStreamFails() throws IOException {
		// The stream ends partway through a value, which gives EOFException.
		new DataReader(new ByteArrayInputStream(new byte[] { 1, 1, 0 })).readObject();
	}

	@Test(expected = IOException.class)
	public void aBlockOfMoreThan127PairsIsRefused() throws IOException {
		RequestParams params = new RequestParams();
		for (int i = 0; i < 128; i++)
			params.put("k" + i, Integer.valueOf(i));
		roundTrip(params);
	}
}
