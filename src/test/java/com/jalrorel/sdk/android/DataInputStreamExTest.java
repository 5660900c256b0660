/*
 * Checks DataInputStreamEx.readLineToEnd on in-memory bytes. Lines end at LF or at CR LF, an empty
 * line reads as an empty string, a last line without a line end is still returned, and reading
 * past the end throws EOFException.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class DataInputStreamExTest {
	@Test
	public void readLineToEndSplitsOnLfAndCrLfAndKeepsACutLastLine() throws Exception {
		DataInputStreamEx in = new DataInputStreamEx(new ByteArrayInputStream("a: 1\r\nb: 2\n\nlast".getBytes("ISO-8859-1")));
		assertEquals("a: 1", in.readLineToEnd());
		assertEquals("b: 2", in.readLineToEnd());
		assertEquals("", in.readLineToEnd());
		assertEquals("last", in.readLineToEnd());
		try {
			in.readLineToEnd();
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void readLineToEndGivesEachByteItsOwnValue() throws Exception {
		// 0xE9 is a single byte and comes back as U+00E9, so each byte maps to the char of the
		// same value, as in ISO-8859-1, rather than being decoded as UTF-8.
		DataInputStreamEx in = new DataInputStreamEx(new ByteArrayInputStream(new byte[] {'k', ':', ' ', (byte) 0xE9}));
		assertEquals("k: \u00e9", in.readLineToEnd());
	}
}
