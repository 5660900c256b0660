/*
 * Keeps one process-wide table of string properties loaded from asset files and offers typed
 * lookups over it. readFile opens an asset, and readStream parses each line as key, colon, one
 * skipped character, then value. It puts each pair into STRINGS, optionally filtered by a
 * localization suffix and a from/upto key range. Lines are read with readUTF or, after
 * setUTFReadMode(false), as plain text lines, and may be hex-encoded. The text constants are keys
 * into this table, built by appending numbers to a shared prefix.
 */
package com.jalrorel.sdk.android;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class Strings {
	public static final int DEFAULT_LOCALIZATION = -1;

// error codes:
	static final String TXT_OPERATION_SUCCESS = "YC-E-0";
	
	private static final byte[] YC_T_bytes = new byte[]{89, 67, 45, 84, 45};
	private static final String YC_T_ = new String(YC_T_bytes);
	
// YC form titles:
	static final String TXT_AUTH = YC_T_ + "0";
	static final String TXT_REGISTER = YC_T_ + "1";
	
// YC fields titles:
	public static final String TXT_OK = YC_T_ + "2";
	public static final String TXT_CANCEL = YC_T_ + "3";
	public static final String TXT_NAME = YC_T_ + "4";
	public static final String TXT_PASS1 = YC_T_ + "5";
	public static final String TXT_PASS2 = YC_T_ + "6";
	public static final String TXT_EMAIL = YC_T_ + "7";
	public static final String TXT_NEW_USER = YC_T_ + "8";
	public static final String TXT_PASSWORD_RECOVERY = YC_T_ + "9";
	public static final String TXT_PHONE_NUMBER = YC_T_ + "10";
	public static final String TXT_LOGIN_RESTRICTIONS = YC_T_ + "11";
	public static final String TXT_CHANGE_LOGIN_INFO_Q = YC_T_ + "12"; // "Change login info"
	public static final String TXT_YOURCRAFT = YC_T_ + "13";
	static final String TXT_YOURCRAFT_INFO = YC_T_ + "14";
	
// YC various info and messages:
	public static final String TXT_SERVER_CONNECTION_FAILED = YC_T_ + "15";
	public static final String TXT_REQUEST_SENT = YC_T_ + "16";
	public static final String TXT_ERROR = YC_T_ + "17";
	static final String TXT_SMS_CONFIRMATION = YC_T_ + "18";
	public static final String TXT_SMS_ERROR = YC_T_ + "19";
	public static final String TXT_SMS_SUCCESS = YC_T_ + "20";
	static final String TXT_SELECT_BILLING_TYPE = YC_T_ + "21";
	static final String TXT_BILLING_TYPE_SMS = YC_T_ + "22";
	static final String TXT_BILLING_TYPE_ANDROID_MARKET = YC_T_ + "23";
	static final String TXT_BILLING_TYPE_SAMSUNG_APPS = YC_T_ + "24";
	static final String TXT_ACTIVATION_MESSAGE = YC_T_ + "25";
	static final String TXT_ARTICLES_ABOUT_HEADER = YC_T_ + "26";
	static final String TXT_ARTICLES_ABOUT_TEXT = YC_T_ + "27";
	
// YC error messages:
	public static final String TXT_BACK = YC_T_ + "28"; // Text on the 'Back' softkey
	public static final String TXT_REQ_FIELD = YC_T_ + "29";
	public static final String TXT_ONLY_NUM = YC_T_ + "30";
	public static final String TXT_ONLY_NUM_N_PLUS = YC_T_ + "31";
	public static final String TXT_INCORRECT_FORMAT = YC_T_ + "32"; // Incorrect format
	public static final String TXT_MIN_CHARS = YC_T_ + "33";
	public static final String TXT_MAX_CHARS = YC_T_ + "34";
	public static final String TXT_LOGIN_NO_DOT_EDGES = YC_T_ + "35";
	public static final String TXT_INVALID_CHAR = YC_T_ + "36";
	static final String TXT_PWDS_DONT_MATCH = YC_T_ + "37";
	static final String TXT_BILLING_TYPE_AMAZON_APPSTORE = YC_T_ + "38";

	public static final String TXT_PURCHASE_SUCCESS = YC_T_ + "39";
	static final String TXT_EARNING_TYPE_SPONSORPAY = YC_T_ + "40";
	public static final String TXT_WELCOME_BACK = YC_T_ + "41";
	static final String TXT_NEED_INET_TO_CONFIRM_PURCHASE = YC_T_ + "42";
	static final String TXT_FAIL_CONN_TO_CONFIRM_PURCHASE = YC_T_ + "43";
	static final String TXT_FAIL_CONFIRM_PURCHASE = YC_T_ + "44";
	public static final String TXT_TRY_AGAIN_Q = YC_T_ + "45"; // Network error. Would you like to try again?		
	public static final String TXT_REGISTRATION_ERROR = YC_T_ + "46"; // Some error. You can try again
	public static final String TXT_PROCESS_LOGIN = YC_T_ + "47";
	
	public static final String TXT_RATE_ME_HEADER = YC_T_ + "48"; // Text on the Rate me alert title
	public static final String TXT_RATE_ME_TEXT = YC_T_ + "49"; // Text on the Rate me alert message
	public static final String TXT_LATER = YC_T_ + "50";
	public static final String TXT_YES = YC_T_ + "51";
	public static final String TXT_NO = YC_T_ + "52";
	
	static final String TXT_RESTORE_PURCHASES_Q = YC_T_ + "70"; // 'restore purchases' action (end user)
	static final String TXT_PURCHASES_HEADER = YC_T_ + "71"; // (end user)
	static final String TXT_NEWS_SUBSCRIBE = YC_T_ + "72"; // 'newsletter' message (end user)
	static final String TXT_DEF_IAM_PIRATED_COPY = YC_T_ + "73"; // default text if use pirated version (end user)
	static final String TXT_PURCHASE_CONFIRMATION = YC_T_ + "74"; // default purchase confirmation message (end user)

	static final String TXT_COPY = YC_T_ + "75"; // 'copy code' button text (end user)	
	static final String TXT_ENTER_CODE = YC_T_ + "76"; // 'Enter code'' button text (end user)	
	static final String TXT_PROMOCODE = YC_T_ + "77"; // Promo code button and menu title (end user)	
	static final String TXT_PROMOCODE_COPIED = YC_T_ + "78";
	static final String TXT_PROMOCODE_ACTIVATED = YC_T_ + "79";
	
	static final String TXT_PROMOCODE_EMAIL_TEXT = YC_T_ + "80"; // message "to share promo code" (end user)	
	static final String TXT_PROMOCODE_MAIN_TEXT = YC_T_ + "81"; // Main promo code form text (end user)	
	static final String TXT_PROMOCODE_ACTIVATION = YC_T_ + "82"; // "Enter password and press Enter to activate" (end user)	
	static final String TXT_PROMOCODE_RESTRICTIONS = YC_T_ + "83"; // Restrictions for promo codes (end user)	
	
	
	
	static final byte[] SDK_SETTINGS_FILENAME = { 0, 6, 47, 107, 100, 115, 99, 104 };
	
	/**
	 * Shared by all callers; readStream holds its lock while loading, and reset clears it.
	 */
	private static final Hashtable<Object, Object> STRINGS = new Hashtable<Object, Object>();
	/**
	 * A global switch read by every readStream call, so callers that change it must set it back.
	 */
	private static boolean bUTFReadMode = true;
	
	/**
	 * The character that getSplittedProperty turns into a newline; 0 disables the replacement.
	 */
	private static char charNewLine = 0;

	// no instances!
	private Strings() {
	}
	
	/**
	 * Maps '0'-'9' to 0-9 and letters of either case to 10 and up ('a' and 'A' give 10, 'z' gives
	 * 35); any other character gives 0.
	 */
	private static int getHexValue(int ascii2) {
		if (ascii2 >= 48 && ascii2 <= 57) {// numeric 0..9
			return ascii2 - 48;
		} else if (ascii2 >= 65 && ascii2 <= 90) {// upper case A..Z
			return 10 + ascii2 - 65;
		} else if (ascii2 >= 97 && ascii2 <= 122) {// lower case a..z
			return 10 + ascii2 - 97;
		}
		return 0;
	}

	public static int getProperty(String key, int defValue) {
		return str2int(getProperty(key), defValue);
	}

	public static final String getProperty(String key) {
		return (String) STRINGS.get(key);
	}
	
	public static final String getProperty(String key, String defValue) {
		final String v = getProperty(key);
		return v != null ? v : defValue;
	}

	public static boolean getProperty(String key, boolean defValue) {
		boolean result = defValue;
		final String v = getProperty(key);
		if (v != null) {
			// Case-sensitive: only "1" or "true" yield true, so "TRUE" or "yes" yield false; the
			// default is used only when the key is absent.
			result = "1".equals(v) || "true".equals(v);
		}
		return result;
	}

	public static final Object getRawProperty(Object key) {
		return STRINGS.get(key);
	}

	public static InputStream getResourceAsStream(final String resName) {
		InputStream is = null;
		String p = resName;
		// A leading slash is dropped because asset paths are relative, so "/conf" opens asset
		// "conf"; any open failure returns null.
		if (resName.charAt(0) == '/') {
			p = resName.substring(1);
		}
		try {
			is = HCApplication.getInstance().getAssets().open(p);
		} catch (Exception e) {
			
		}
		return is;
	}

	static final String getSplittedProperty(String key) {
		String ret = getProperty(key);

		// Values are returned unchanged when charNewLine is 0 or the key is absent.
		if (charNewLine != 0 && ret != null)
			ret = ret.replace(charNewLine, '\n');

		return ret;
	}

	public static final Hashtable<Object, Object> getStrings() {
		return STRINGS;
	}

	/**
	 * Turns each pair of hex digits into one byte XORed with the low 8 bits of xorMib, so s needs
	 * an even length. With addSizeMBs, a two-byte big-endian count of the decoded bytes comes
	 * first, so "4A4B" gives {0, 2, 0x4A, 0x4B}.
	 */
	static byte[] hexToBytes(final String s, final int xorMib, boolean addSizeMBs) {
		final byte[] r = new byte[(s.length() / 2) + (addSizeMBs ? 2 : 0)];
		int bytesIdx = addSizeMBs ? 2 : 0;
		if (addSizeMBs) {
			r[0] = (byte) ((0xFF00 & (s.length()/2)) >> 8);
			r[1] = (byte) (0xFF & (s.length()/2));
		}
		for (int i = 0; i < s.length(); i += 2, bytesIdx++) {
			final int ascii = getHexValue(s.charAt(i));
			final int high = (ascii << 4) & 0xF0;
			final int low = getHexValue(s.charAt(i + 1));
			// Example: "4A" gives high 0x40 and low 0x0A, so 0x4A before the XOR.
			final int l = (byte) (high | (low & 0x0F)) ^ (xorMib & 0xFF);

			r[bytesIdx] = (byte) l;
		}
		
		return r;
	}
		
	public static final void readFile(String fname, String locSufix, String fromKey, String uptoKey) {
		readFile(fname, locSufix, fromKey, uptoKey, false, false);
	}
	
	static final void readFile(String fname, String locSufix, String fromKey, String uptoKey, boolean hex, boolean byPassOverridingProperties) {
		InputStream is = getResourceAsStream(fname);
		if (is == null) {
			// A missing asset is an unchecked error, unlike parse failures, which readStream only
			// prints.
			throw new RuntimeException("no file " + fname);
		}
		try {
			readStream(new DataInputStream(is), locSufix, fromKey, uptoKey, hex, byPassOverridingProperties);
		} finally {
			// The asset stream is closed here whether or not parsing succeeds; readStream never
			// closes it.
			try { is.close(); } catch (IOException ignored) { }
		}
	}

	private static final void readStream(DataInputStream dis, String locSufix, String fromKey, String uptoKey, boolean hex, boolean byPassOverridingProperties) {
		synchronized (STRINGS) {
			Vector propsNoOverride = byPassOverridingProperties ? new Vector() : null;
			try {
				final DataInputStreamEx stream = new DataInputStreamEx(dis);
				String line;
				String key;
				// With a fromKey, lines are skipped until that key appears; the anchor line itself
				// is stored.
				boolean ignoreLines = fromKey != null;
				int colonIdx;
				while (true) {
					// UTF mode reads length-prefixed modified UTF-8 records, so the loop ends
					// through an EOFException when the data runs out.
					if (Strings.bUTFReadMode) {
						line = stream.readUTF();
					} else {
						line = stream.readLineToEnd();
						if (line == null) {
							break;
						}
					}
					// Hex lines are decoded to raw bytes, then given a length prefix and read as
					// modified UTF-8.
					if (hex) {// read lines in hex format
						line = utfBytes2String(hexToBytes(line, 0, false), false);
					}
					
					colonIdx = line.indexOf(':');
					// Lines without a colon, such as blank lines, are ignored.
					if (colonIdx == -1) {
						continue;
					}

					key = line.substring(0, colonIdx);
					// One character after the colon is skipped, so "KEY: text" stores "text" under
					// "KEY". Each line needs at least that one character; a line ending right at
					// the colon throws here, and the catch below ends the load.
					String value = line.substring(colonIdx + 1 + 1, line.length());
					boolean skipLocalizedVersion = false;
					if (locSufix != null) {
						// With locSufix "_ru", "TITLE_ru" is stored as "TITLE" and an unsuffixed
						// "TITLE" line is skipped; fromKey and uptoKey are compared with the
						// stripped key.
						if (key.endsWith(locSufix)) {
							key = key.substring(0, key.length()-locSufix.length());
						} else { // This key is not localized version - skip it
							skipLocalizedVersion = true;
						}
					}
					if (ignoreLines && fromKey != null && fromKey.equals(key)) {
						// found anchor, stop ignoring lines
						ignoreLines = false;
					}
					if (!ignoreLines && !skipLocalizedVersion) {
						// parse the line
						STRINGS.put(key, value);
						if (byPassOverridingProperties) {
							propsNoOverride.addElement(value);
						}
					}
					
					// The upto key is checked even while lines are still being skipped; when its
					// line is kept, it is stored before the loop stops.
					if (uptoKey != null && uptoKey.equals(key)) {
						break; // reached the end key
					}
				}
			} catch (EOFException eof) {
			} catch (Exception e) {
				// Other failures are only printed; pairs read so far stay in STRINGS.
				e.printStackTrace();
			}
		}
	}

	public static final void reset() {
		STRINGS.clear();
	}

	public static final void setProperty(String key, String value) {
		STRINGS.put(key, value);
	}

	public static final void setRawProperty(Object key, Object value) {
		STRINGS.put(key, value);
	}

	public static final void setUTFReadMode(boolean utfRead) {
		Strings.bUTFReadMode = utfRead;
	}

	public static final int str2int(String s, int defNum) {
		int result = defNum;
		try {
			// A null or non-numeric string, such as "12a", returns defNum.
			result = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return result;
	}

	public static String utfBytes2String(final byte[] src, boolean utfCode) {

		if (src == null) {
			return "";
		}

		String result = null;
		byte[] buf;
		// Raw bytes get a two-byte big-endian length in front so readUTF can parse them; with
		// utfCode, the source must already start with that length.
		if (!utfCode) {
			final int bufLen = src.length + 2;
			buf = new byte[bufLen];
			int len = src.length;
			buf[0] = (byte) (0xFF & (len >> 8));
			buf[1] = (byte) (0xFF & len);
			System.arraycopy(src, 0, buf, 2, src.length);
		} else {
			buf = src;
		}
		try {
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
			result = dis.readUTF();
		} catch (IOException e) {
			// A malformed sequence is printed and the method returns null, while a null source
			// returns an empty string.
			e.printStackTrace();
		}

		return result;
	}
}
