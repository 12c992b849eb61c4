package com.jalratro.econnect.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * String helpers. The UTF-8 conversions map between a string and its UTF-8 bytes held one byte
 * per char of the platform charset, the form in which the wire and the definition files carry text.
 */
public class StringUtilities {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String unicodeToUtf8(String s) {
		// Each UTF-8 byte becomes one char through the default charset. utf8ToUnicode restores the
		// text only when that charset maps every byte value one to one.
		return s == null ? null : new String(s.getBytes(StandardCharsets.UTF_8), Charset.defaultCharset());
	}

	public static String unicodeToUtf8(String s, StringBuffer buffer) {
		// The buffer is not used.
		return unicodeToUtf8(s);
	}

	public static String utf8ToUnicode(String s) {
		return s == null ? null : new String(s.getBytes(Charset.defaultCharset()), StandardCharsets.UTF_8);
	}

	public static String utf8ToUnicode(String s, StringBuffer buffer) {
		return utf8ToUnicode(s);
	}

	/**
	 * @return the bytes as upper-case hexadecimal digits, two a byte
	 */
	public static String encodeHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes) {
			// byte is signed, so the shifted value is masked. The byte -1 gives "FF".
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	public static String stringOfChar(char c, int count) {
		StringBuilder sb = new StringBuilder();
		// A count of 0 or less gives "".
		for(int i = 0; i < count; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

}
