/*
 * Decodes a tagged binary format from an InputStream. readObject reads a one-byte type tag and
 * then the value, and calls itself for the elements of arrays, lists, maps and key/value sets.
 * Multi-byte numbers are little-endian: four bytes for ints, eight for longs and doubles, two for
 * shorts and chars. Strings are UTF-16 code units, low byte first, after a one-byte length, or
 * after 255 and a four-byte length. Containers start at no more than CHUNK slots and grow only as
 * items arrive, so a stream that ends early throws EOFException.
 */
package cn.zenvavan.plugin;

import cn.meltavo.net.http.RequestParams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class DataReader {
	protected final InputStream in;
	/**
	 * Scratch space reused by each readLong call.
	 */
	private byte longBuffer[] = new byte[8];
	/**
	 * Upper bound on the first allocation for any length read from the stream, and the smallest
	 * size grow returns.
	 */
	private static final int CHUNK = 1024;

	public DataReader(InputStream in) {
		this.in = in;
	}

	private void readFully(byte[] buffer) throws IOException {
		readFully(buffer, buffer.length);
	}

	private void readFully(byte[] buffer, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int offset = 0;
		int readSize;
		// Loops because read may return fewer bytes than asked; a negative result means the stream
		// ended.
		while (offset < len) {
			readSize = in.read(buffer, offset + 0, len - offset);
			if (readSize < 0)
				throw new EOFException();
			offset += readSize;
		}
	}

	/**
	 * Reads a four-byte little-endian length and rejects negatives; bytes FF FF FF FF give -1 and
	 * throw.
	 */
	private int readLength() throws IOException {
		int len = readInt();
		if (len < 0)
			throw new IOException("invalid length: " + len);
		return len;
	}

	/**
	 * Doubles the current size, with at least CHUNK, and never past the final length. For len 3000
	 * it goes 1024, 2048, 3000. Long math keeps current * 2 from overflowing.
	 */
	private static int grow(int current, int len) {
		return (int) Math.min((long) len, Math.max(current * 2L, (long) CHUNK));
	}

	/**
	 * Reads a single byte; any nonzero value means true.
	 */
	private boolean readBoolean() throws IOException {
		int ch = in.read();
		if (ch < 0)
			throw new EOFException();
		return ch != 0;
	}

	private long readLong() throws IOException {
		readFully(longBuffer, 8);
		// Byte 0 is the least significant, so bytes 01 00 00 00 00 00 00 00 give 1.
		return (((long) longBuffer[7] & 0xff) << 56)
				+ (((long) longBuffer[6] & 0xff) << 48)
				+ (((long) longBuffer[5] & 0xff) << 40)
				+ (((long) longBuffer[4] & 0xff) << 32)
				+ (((long) longBuffer[3] & 0xff) << 24)
				+ (((longBuffer[2] & 0xff)) << 16)
				+ (((longBuffer[1] & 0xff)) << 8)
				+ (((longBuffer[0] & 0xff)) << 0);

	}

	
	private String readString() throws IOException {
		// Length prefix: 0 to 254 is the length itself, and 255 means a four-byte length follows.
		int len = in.read();
		if(len<0)
			throw new EOFException();
		
		if(len==255)
			len=readLength();
		
		// buffer and charBuffer are kept between calls and only replaced when too small; the first
		// size is min(len, CHUNK).
		int chunk=Math.min(len, CHUNK);
		if(buffer==null || buffer.length<(chunk<<1)){
			buffer = new byte[chunk<<1];
		}
		if(charBuffer==null || charBuffer.length<chunk){
			charBuffer=new char[chunk];
		}
		byte[] buf=buffer;
		char[] chars=charBuffer;
		int count=0;
		while(count<len){
			// When chars is full it grows toward len, e.g. 1024, 2048, 3000 for a 3000-char
			// string.
			if(count==chars.length)
				chars=Arrays.copyOf(chars, grow(chars.length, len));
			// n is limited by the chars still needed, the free space in chars, and how many chars
			// the byte buffer holds (buf.length / 2).
			int n=Math.min(len-count, Math.min(chars.length-count, buf.length>>1));
			readFully(buf, n<<1);
			for(int i=0;i<n;i++){
				int ch1 = buf[i<<1] & 0xFF;
				int ch2 = buf[(i<<1)+1] & 0xFF;
				
				// Low byte first: bytes 41 00 give 'A'.
				chars[count+i]=(char)((ch2<<8)|ch1);
			}
			count+=n;
		}
		// The grown array is kept for the next string.
		charBuffer=chars;
		return new String(chars,0,len);
	}
	
	private byte[] buffer;
	private char[] charBuffer;

	public final int readInt() throws IOException {
		int ch1 = this.in.read();
		int ch2 = this.in.read();
		int ch3 = this.in.read();
		int ch4 = this.in.read();

		// The OR is negative if any of the four reads returned -1.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();

		// Little-endian: bytes 01 00 00 00 give 1 and 00 01 00 00 give 256.
		return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
	}

	public final Object readObject() throws IOException {
		// At end of stream read returns -1, which matches no case and ends in the RuntimeException
		// below.
		final int kind = in.read();		
	
		switch (kind) {
		case 0: //null
		{
			return null;
		}
		case 1://int
		{
			return new Integer(readInt());									
		}
		case 2://long
		{
			return new Long(readLong());
		}
		case 3://string
		{
			return readString();
		}
		case 4://binary
		{
			// Reads straight into data, filling its current capacity before growing it.
			int len = readLength();
			byte[] data=new byte[Math.min(len, CHUNK)];
			int offset=0;
			while(offset<len){
				if(offset==data.length)
					data=Arrays.copyOf(data, grow(data.length, len));
				int readSize=in.read(data, offset, data.length-offset);
				if(readSize<0)
					throw new EOFException();
				offset+=readSize;
			}
			return data;
		}	
		case 10://array object
		{
			int count = readLength();
			Object[] a = new Object[Math.min(count, CHUNK)];
			
			// Each element is read with its own tag. Growth stops exactly at count, so the
			// returned array length equals count, and 0 gives an empty array.
			for(int i=0;i<count;i++){
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, count));
				a[i]=readObject();
			}
			
			return a;
		}
		case 8://list object
		{
			int count = readLength();
			ArrayList<Object> a= new ArrayList<Object>(Math.min(count, CHUNK));
			
			for(int i=0;i<count;i++){
				a.add(readObject());
			}					
			
			return a;
		}
		case 9://map object
		{
			int count = readLength();
			HashMap<String, Object> a= new HashMap<String, Object>(Math.min(count, CHUNK));
			
			for(int i=0;i<count;i++){
				// Map keys use the string encoding with no type tag; a repeated key keeps the last
				// value read.
				a.put(readString(),readObject());
			}					
			
			return a;
		}
		
		case 11://boolean
		{
			return new Boolean(readBoolean());
		}
		case 5:// short array
		{
			int len = readLength();
			short[] a=new short[Math.min(len, CHUNK)];
			
			for(int i=0;i<len;i++){
				// Both bytes are read before the resize check, so a stream that ends early throws
				// before the array grows.
				int ch1 = this.in.read();
				int ch2 = this.in.read();
				if ((ch1 | ch2) < 0)
					throw new EOFException();
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, len));
				a[i]=(short) ((ch1 << 0) + (ch2 << 8));
			}
			
			return a;			
		}
		case 6: //int array
		{
			int len = readLength();
			 
			int[] a=new int[Math.min(len, CHUNK)];
			for(int i=0;i<len;i++){
				int v = readInt();
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, len));
				a[i]= v;
			}
			
			return a;
		}
		case 16: //char array
		{
			int len = readLength();
			
			char[] a=new char[Math.min(len, CHUNK)];
			for(int i=0;i<len;i++){
				int ch1 = this.in.read();
				int ch2 = this.in.read();
				if ((ch1 | ch2) < 0)
					throw new EOFException();
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, len));
				a[i]=(char) ((ch1 << 0) + (ch2 << 8));
			}
			return a;
		}
		case 12: //boolean array
		{
			int len = readLength();
			
			boolean[] a=new boolean[Math.min(len, CHUNK)];
			for(int i=0;i<len;i++){
				boolean v=readBoolean();
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, len));
				a[i]=v;
			}
			return a;
		}
		case 7: //long array
		{
			int len = readLength();
			
			long[] a=new long[Math.min(len, CHUNK)];
			for(int i=0;i<len;i++){
				long v=readLong();
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, len));
				a[i]=v;
			}
			
			return a;
		}
		// Tags 17 and 14 decode a double the same way, from eight little-endian bytes.
		case 17: //double
		{
			return Double.longBitsToDouble(readLong());
		}
		case 18://double array
		{
			int len = readLength();
			
			double[] a=new double[Math.min(len, CHUNK)];
			for(int i=0;i<len;i++){
				double v=Double.longBitsToDouble(readLong());
				if(i==a.length)
					a=Arrays.copyOf(a, grow(a.length, len));
				a[i]=v;
			}
			
			return a;
			
		}
		case 14://double
		{
			return Double.longBitsToDouble(readLong());
		}
		case 15://key/value params
		{
			// The pair count is one byte; values 128 to 255 turn negative as a byte and are
			// rejected, so at most 127 pairs.
			int ch = in.read();		
		    if (ch < 0)		        
		    	throw new EOFException();	
		    
			byte len = (byte)ch;
			if (len < 0)
				throw new IOException("invalid length: " + len);
			
			// Keys and values are paired by index when passed to RequestParams.
			String[] keys=new String[len];
			Object[] values=new Object[len];
			for (int i = 0; i < len; i++) 
			{        
				keys[i] = readString();
				values[i] = readObject();
			}
			return new RequestParams(keys,values);
		}
		default:
			// Unknown tags end decoding with an unchecked exception rather than IOException.
			throw new RuntimeException("未知的数据类型:"+kind);
		}
	}
}
