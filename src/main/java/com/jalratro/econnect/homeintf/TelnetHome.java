package com.jalratro.econnect.homeintf;

/**
 * The operator's keystrokes on a telnet console.
 */
public interface TelnetHome {
	/** A line was entered: data is the line. */
	public static final int LINE_ENTERED = 101;
	/** Characters were typed: data is the characters. */
	public static final int CHARACTERS_TYPED = 1;
	/** Backspace: data is the length of the line before it, "0" at the start of the line. */
	public static final int ERASED = 2;

	/**
	 * @return the text to send back to the operator, or null for none
	 */
	public String execute(int eventId, String data);
}
