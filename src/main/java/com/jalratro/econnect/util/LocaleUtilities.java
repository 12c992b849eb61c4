package com.jalratro.econnect.util;

import java.util.Locale;

public class LocaleUtilities {

	/**
	 * @param text a locale in the form of Locale.toString(), such as "zh_CN"
	 * @return the locale, or null for null or empty text
	 */
	public static Locale getLocale(String text) {
		if(text == null || text.length() == 0) return null;
		// The limit of 3 keeps underscores in the variant: "de_DE_a_b" gives the variant "a_b".
		String[] parts = text.split("_", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

}
