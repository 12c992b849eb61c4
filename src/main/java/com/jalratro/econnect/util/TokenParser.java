package com.jalratro.econnect.util;

import java.util.HashMap;

/**
 * Splits a text into tokens: the runs of characters between delimiters. Text inside single or
 * double quotes (a doubled quote stands for itself) is passed over and gives no token.
 */
public class TokenParser {
	/**
	 * Quotes appear here as delimiters, but find() handles them first as quoting.
	 */
	public static final String DEFAULT_DELIMITERS = "+-*/%=!~^|#$@;:'\"()[]<>{}, \t\r\n";
	private String source;
	private String delimiters;
	/**
	 * position is where the next find starts. beginIndex and endIndex describe the last token, and
	 * are -1 when there is none.
	 */
	private int position;
	private int beginIndex;
	private int endIndex;

	public TokenParser(String source) {
		this(source, DEFAULT_DELIMITERS);
	}

	public TokenParser(String source, String delimiters) {
		this.source = source;
		this.delimiters = delimiters;
		position = 0;
		beginIndex = -1;
		endIndex = -1;
	}

	/**
	 * Moves to the next token.
	 * 
	 * @return false when no token is left
	 */
	public boolean find() {
		beginIndex = -1;
		endIndex = -1;
		while(position < source.length()) {
			char c = source.charAt(position);
			if(c == '\'' || c == '"') {
				// Skips the quoted text; a doubled quote inside it does not close it.
				int i = position + 1;
				while(i < source.length()) {
					if(source.charAt(i) == c) {
						// In 'it''s' the doubled quote is passed over in one step of 2.
						if(i + 1 < source.length() && source.charAt(i + 1) == c) i += 2;
						else break;
					} else i++;
				}
				// An unclosed quote runs to the end of the text, so find returns false.
				position = i + 1;
			} else if(delimiters.indexOf(c) >= 0) {
				position++;
			} else {
				beginIndex = position;
				// A token also stops at a quote, even when the delimiter set lacks it, so quoting
				// still applies with custom delimiters.
				while(position < source.length() && delimiters.indexOf(source.charAt(position)) < 0
						&& source.charAt(position) != '\'' && source.charAt(position) != '"') {
					position++;
				}
				endIndex = position;
				return true;
			}
		}
		return false;
	}

	public String get() {
		// Gives "" before the first find and after find has returned false.
		return beginIndex >= 0 ? source.substring(beginIndex, endIndex) : "";
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	/**
	 * @return the index after the last character of the token
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * @return the text with each token that is a key of the map replaced by its value
	 */
	public String replaceToken(HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while(find()) {
			// Only whole tokens outside quotes are replaced. {"a": "x"} turns "a+'a'" into
			// "x+'a'".
			String value = map.get(get());
			if(value != null) {
				sb.append(source, last, beginIndex).append(value);
				last = endIndex;
			}
		}
		return sb.append(source.substring(last)).toString();
	}

	/**
	 * @return the text with every delimiter doubled, as in "O''Brien"
	 */
	public static String appendDelimiter(String text, char delimiter) {
		String d = String.valueOf(delimiter);
		// With ' as the delimiter, "O'Brien" becomes "O''Brien".
		return text.replace(d, d + d);
	}

	/**
	 * @return the text with every doubled delimiter made single again
	 */
	public static String stripOffDelimiter(String text, char delimiter) {
		String d = String.valueOf(delimiter);
		return text.replace(d + d, d);
	}

}
