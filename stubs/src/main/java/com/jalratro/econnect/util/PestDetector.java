package com.jalratro.econnect.util;

/**
 * STAND-IN for the licence's anti-tamper check, which can not be had: it always refuses.
 */
public class PestDetector {
	/**
	 * @return false, as for a pest detected
	 */
	public static boolean detect(String spec) {
		return false;
	}
}
