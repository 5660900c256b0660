/*
 * Adds readers to DataInputStream for count-prefixed arrays, bit-packed booleans, text lines and
 * all remaining data. Each array reader takes its element count from readSize, then reads that
 * many big-endian values. Each readX(array) overload reads a fresh array the same way and copies
 * it into the caller's array. Strings.readStream wraps its input in this class and uses
 * readLineToEnd when reading plain text lines.
 */
package com.jalrorel.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DataInputStreamEx extends DataInputStream {
	static final boolean SIZE_TYPE_BYTE = false;

	static final String STR_NULL = "_1dRe3seTv3_";
	
	public DataInputStreamEx(InputStream in) {
		super(in);
	}
	
	private final int readSize() throws IOException {
		// With SIZE_TYPE_BYTE false the count is a four-byte big-endian int; the byte form would
		// be signed, which limits counts to 127.
		return SIZE_TYPE_BYTE ? readByte() : readInt();
	}
	
	/**
	 * Copies remaining data to the given stream
	 * @param out - should not be null
	 * @return number of bytes copied
	 * @throws IOException
	 */
	public final int copy(OutputStream out) throws IOException {
		byte[] buf = new byte[2048];
		int totalLen = 0;
		while (true) {
			int len = read(buf);
			if (len == -1)
				break;
			
			totalLen += len;
			out.write(buf, 0, len);
		}
		return totalLen;
	}

	/**
	 * val must be at least as long as the stored count; entries past that count are left
	 * unchanged.
	 */
	public final void readBooleans(boolean[] val) throws IOException {
		boolean[] ba = readBooleans();
		for (int i=0; i < ba.length; i++) {
			val[i] = ba[i];
		}
	}
	
	public final boolean[] readBooleans() throws IOException {
		final int size = readSize();
		boolean[] val = new boolean[size];
		
		if (size > 0) {
			// Bits are packed eight per byte, lowest bit first, so ceil(size/8) bytes follow the
			// count: size 10 reads 2 bytes, and entry 9 is bit 1 of the second byte. A count of 0
			// reads no bytes.
			final int len = size / 8 + (size % 8 > 0 ? 1 : 0);
			byte[] buf = new byte[len];
			readFully(buf);

			int b = 0;
			int i = 0;
			for (int v=0; v<size; v++) {
				val[v] = (buf[b] >> i & 1) == 1;
				i ++;
				if (i > 7) {
					b++;
					i = 0;
				}
			}			
		}
		return val;
	}
	
	public final void readBytes(byte[] val) throws IOException {
		byte[] b = readBytes();
		for (int i=0; i < b.length; i++) {
			val[i] = b[i];
		}
	}
	
	public final byte[] readBytes() throws IOException {
		int size = readSize();
		byte[] val = new byte[size];
		for (int i = 0; i < size; i++) {
			val[i] = readByte();
		}
		return val;
	}
	
	public final void readFloats(float[] val) throws IOException {
		float[] ba = readFloats();
		for (int i=0; i < ba.length; i++) {
			val[i] = ba[i];
		}
	}
	
	public final float[] readFloats() throws IOException {
		int size = readSize();
		float[] val = new float[size];
		for (int i = 0; i < size; i++) {
			val[i] = readFloat();
		}
		return val;
	}
	
	public final void readInts(int[] val) throws IOException {
		int[] ba = readInts();
		for (int i=0; i < ba.length; i++) {
			val[i] = ba[i];
		}
	}
	
	public final int[] readInts() throws IOException {
		int size = readSize();
		int[] val = new int[size];
		for (int i = 0; i < size; i++) {
			val[i] = readInt();
		}
		return val;
	}
	
	/**
	 * Read the next text line
	 * @return String, empty for an empty line
	 * @throws IOException EOFException if no data is left
	 */
	public final String readLineToEnd() throws IOException {
		StringBuffer sb = new StringBuffer();
		EOFException eof = null;
		try {
			int b;
			while (true) {
				// Each byte becomes one char as is, so multi-byte encodings are not decoded.
				b = readUnsignedByte();
				if (b == 0x0D || b == 0x0A) { // handle both CR-LF and LF cases
					break;
				}
				sb.append((char) b);
			}
			// After a CR, the next byte is consumed as the LF of a CR-LF pair.
			if (b == 0x0D) {
				readByte();
			}
		} catch (EOFException e) {
			eof = e;
		}
		// Text cut off by the end of data is still returned; only an empty read at the end of data
		// rethrows the EOFException.
		if (sb.length() > 0) {
			return sb.toString();
		}
		if (eof != null) {
			throw eof;
		}
		return "";
	}

	public final void readLongs(long[] val) throws IOException {
		long[] ba = readLongs();
		for (int i=0; i < ba.length; i++) {
			val[i] = ba[i];
		}
	}
	
	public final long[] readLongs() throws IOException {
		int size = readSize();
		long[] val = new long[size];
		for (int i = 0; i < size; i++) {
			val[i] = readLong();
		}
		return val;
	}
	
	/**
	 * Read remaining data to EOF
	 * @return Data as byte array, empty if no data
	 * @throws IOException
	 */
	public final byte[] readStreamToEnd() throws IOException {
		byte[] buf = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true) {
			int len = read(buf);
			if (len == -1)
				break;
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}
}
