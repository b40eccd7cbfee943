/*
 * Wraps payloads into frames for the NFC exchange and unwraps the replies. A frame is a two-byte
 * little-endian total length, one flag byte, a four-byte little-endian session id, the payload,
 * and then a four-byte little-endian hash of every byte before it. encodeFrame writes flag 0x66.
 * decodeFrame checks the session id, the length, the hash and a flag of 0x67, and throws
 * IOException on any mismatch. dumpHex prints frames as hex for tracing.
 */
package cn.zenvavan.plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketCodec {
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Same rolling hash as computeHash, with int overflow wrapping; empty data gives 328769.
	 */
	private static int checksum(byte[] data) {
        final int length = data.length;
        int hashCode = 328769;
        for (int x = 0; x < length; x++) {
            hashCode = hashCode * 1313131 + (data[x] & 0xFF);
        }
        return hashCode;
    }

    public static void dumpHex(String marker, byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3 + 50);
        sb.append(marker).append(':');

        for (byte element : data) {
            // High nibble then low nibble; the mask makes sign extension harmless, so byte 0xA5
            // prints "A5 ".
            sb.append(hexDigits[element >> 4 & 0xf]);
            sb.append(hexDigits[element >> 0 & 0xf]);
            sb.append(' ');
        }
        System.out.println(sb);
    }


    private static int computeHash(byte[] src, int length) {
        int hash = 328769;
        for (int x = 0; x < length; x++) {
            hash = hash * 1313131 + (src[x] & 0xff);
        }
        return hash;
    }
    
    /**
     * Returns null on failure; buildFrame also catches its own exceptions and returns null.
     */
    public static byte[] encodeFrame(byte[] in,int sessionID) {
        try {        	
        	return buildFrame(in, sessionID);
		} catch (Exception e) {			
			e.printStackTrace();
		}        
        return null;
    }
    
    public static byte[] decodeFrame(byte[] src,int sessionID)throws IOException {
    	ByteArrayInputStream input = new ByteArrayInputStream(src);
    	DataInputStream dis = new DataInputStream(input);
    	
    	short totalSize = dis.readShort();
    	totalSize=Short.reverseBytes(totalSize);
    	
    	Packet packet = new Packet();
    	packet.flag=dis.readByte();
    	
    	int session=dis.readInt();
    	session=Integer.reverseBytes(session);
    	if(session!=sessionID)
    		throw new IOException("SessionID ERR: "+Integer.toHexString(session)+"!="+Integer.toHexString(sessionID));
    	
    	
    	// A total below the 7 header bytes, or larger than the received data, is rejected.
    	if(totalSize<2+1+4 || totalSize>src.length)
    		throw new IOException("size ERR: "+totalSize);
    	
    	// Payload length is the total minus 7; e.g. a total of 17 gives a 10-byte payload, and the
    	// hash starts at offset 17.
    	byte [] buff=new byte[totalSize-2-1-4];
    	dis.readFully(buff);
    	
    	int hash = dis.readInt();
    	hash = Integer.reverseBytes(hash);
    	
    	final int received = hash;
    	// The hash covers the first totalSize bytes, meaning the header and payload but not the
    	// hash itself.
    	final int computed = computeHash(src, totalSize);
    	if (received != computed) {
			throw new IOException("hash ERR: "+computed+"!="+received);
		}	
    	
    	packet.payload=buff;
    	
    	// The flag is checked last, after the hash has matched.
    	if (packet.flag != 0x67) {
			throw new IOException("flag!=" + 0x67 + " err.");
		}
    	
    	return packet.payload;
    }
    
	private static byte[] buildFrame(byte[] payload, int sessionID) {

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			// length (payload + 2 length bytes + 1 flag byte + 4 session bytes), little endian
			dos.writeShort(Short.reverseBytes((short) (payload.length+1+2+4)));
			dos.writeByte(0x66);
			dos.writeInt(Integer.reverseBytes(sessionID));
			dos.write(payload);
            
            // The hash is taken over the bytes written so far, before the hash itself is appended.
            int hash = checksum(bo.toByteArray());
            
			dos.writeInt(Integer.reverseBytes(hash));
            return bo.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }       
        return null;
    }

}
