package com.jalratro.econnect.util;

/**
 * STAND-IN for the licence cryptography, which can not be had. It decodes and signs nothing: every
 * call throws, so the hidden strings stay hidden and no licence ever verifies.
 */
public class Encrypter {
	private static final String NOT_DECODED = "Hidden strings are not decoded in this build.";

	public static String decrypt(String hex) {
		throw new UnsupportedOperationException(NOT_DECODED);
	}

	public static String generateCkc(String text) {
		throw new UnsupportedOperationException(NOT_DECODED);
	}

	public static String generateCkc(String code, String text) {
		throw new UnsupportedOperationException(NOT_DECODED);
	}

	public static String generateCkcEx(String code, String text, String exKey) {
		throw new UnsupportedOperationException(NOT_DECODED);
	}
}
