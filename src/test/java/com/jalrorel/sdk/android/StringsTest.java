/*
 * Tests how Strings reads files, using the samples in src/test/assets that TestAssetsRunner builds
 * into the app. Strings keeps its table and read mode in static state. Each test therefore creates
 * the activity, resets the table and turns UTF read mode off before reading.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The parsing rules that config reading rests on, on the samples in src/test/assets. */
@RunWith(TestAssetsRunner.class)
public class StringsTest {
	@Before
	public void startApp() {
		Robolectric.buildActivity(HCApplication.class).create();
		Strings.reset();
		// The mode is turned off every time because the UTF test turns it on and the setting
		// outlives that test.
		Strings.setUTFReadMode(false);
	}

	@Test
	public void lineModeKeepsKeyValueLinesUntilALineEndsAtItsColon() {
		// The name with a leading slash finds the same asset that the other tests read as
		// "lines.txt".
		Strings.readFile("/lines.txt", null, null, null);
		assertEquals("Hello", Strings.getProperty("TITLE"));
		assertEquals("Hallo", Strings.getProperty("TITLE_de"));
		assertEquals("2", Strings.getProperty("AFTER"));
		// The CUT line ends at its colon and reading stops there, so CUT and every key after it,
		// LOST included, is absent; the nine stored keys are those read before it.
		assertNull(Strings.getProperty("CUT"));
		assertNull("reading stopped at CUT:", Strings.getProperty("LOST"));
		assertEquals(9, Strings.getStrings().size());
	}

	@Test
	public void localeSuffixKeepsOnlyItsKeysWithoutTheSuffix() {
		// With the suffix _de, only keys ending in it are kept, and they are stored with the
		// suffix cut off: TITLE_de becomes TITLE, and the table holds one entry.
		Strings.readFile("lines.txt", "_de", null, null);
		assertEquals("Hallo", Strings.getProperty("TITLE"));
		assertEquals(1, Strings.getStrings().size());
	}

	@Test
	public void fromAndUptoKeysBoundTheStoredLines() {
		// Storing starts at key A and ends with key END, both kept; keys outside that span, such
		// as TITLE and AFTER, are left out.
		Strings.readFile("lines.txt", null, "A", "END");
		assertNull(Strings.getProperty("TITLE"));
		assertEquals("1", Strings.getProperty("A"));
		assertEquals("stop", Strings.getProperty("END"));
		assertNull(Strings.getProperty("AFTER"));
	}

	@Test
	public void utfModeReadsLengthPrefixedRecords() {
		Strings.setUTFReadMode(true);
		// The _de filter applies in UTF mode too, so KEY, which lacks the suffix, is not stored.
		Strings.readFile("utf.bin", "_de", null, null);
		assertEquals("Wert", Strings.getProperty("DE"));
		assertNull(Strings.getProperty("KEY"));
	}

	@Test
	public void hexLinesAreDecodedBeforeParsing() {
		// The fifth argument, true, marks the file as hex-encoded lines, each of which is decoded
		// before being split into key and value.
		Strings.readFile("hex.txt", null, null, null, true, false);
		assertEquals("from hex", Strings.getProperty("HEX"));
		assertEquals("2", Strings.getProperty("NEXT"));
	}

	@Test
	public void passwordRecoveryTextIsNotTheRegisterTitle() {
		Strings.setProperty(Strings.TXT_REGISTER, "Register");
		// Setting TXT_REGISTER must not make TXT_PASSWORD_RECOVERY readable, so the two constants
		// must name different keys.
		assertNull(Strings.getProperty(Strings.TXT_PASSWORD_RECOVERY));
	}

	@Test
	public void missingFileThrows() {
		try {
			Strings.readFile("none.txt", null, null, null);
			fail();
		} catch (RuntimeException e) {
			// A missing asset surfaces as a RuntimeException whose message is "no file " followed
			// by the name as given.
			assertEquals("no file none.txt", e.getMessage());
		}
	}

	@Test
	public void booleanAndIntGetters() {
		Strings.readFile("lines.txt", null, null, null);
		// A's value 1 counts as true, any other present value not accepted as true gives false,
		// and the default applies only when the key is absent. The int getter also falls back to
		// the default for a value that does not parse, as BAD shows.
		assertTrue(Strings.getProperty("ON", false));
		assertTrue(Strings.getProperty("A", false));
		assertFalse("any other value is false", Strings.getProperty("OFF", true));
		assertTrue("absent gives the default", Strings.getProperty("NONE", true));
		assertEquals(42, Strings.getProperty("NUM", 0));
		assertEquals(-1, Strings.getProperty("BAD", -1));
		assertEquals(-1, Strings.getProperty("NONE", -1));
	}
}
