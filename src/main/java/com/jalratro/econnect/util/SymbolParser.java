/*
 * Scans a string for delimited symbols such as $name$, one per find() call, and skips any text
 * inside single or double quotes. find() moves the shared position past each match, so repeated
 * calls walk through the string. get() and getNet() read the last match, and moveTo() or reset()
 * restart the scan.
 */
package com.jalratro.econnect.util;

/**
 * 符号解析工具类
 */
public class SymbolParser {
	public static final char SYMBOL_DELIMITER = '$';
	private String source;
	private char openChar;
	private char closeChar;
	private int position;
	private int beginIndex;
	private int endIndex;
	
	public SymbolParser() {
		this("", SYMBOL_DELIMITER, SYMBOL_DELIMITER);
	}
	
	public SymbolParser(String source, char openChar, char closeChar) {
		this.source = source;
		this.openChar = openChar;
		this.closeChar = closeChar;
		this.reset();
	}
	
	public SymbolParser(String source) {
		this(source, SymbolParser.SYMBOL_DELIMITER, SymbolParser.SYMBOL_DELIMITER);
	}
	
	public void reset() {
		position = 0;
		beginIndex = -1;
		endIndex = -1;
	}
	
	public void reset(String source, char openChar, char closeChar) {
		this.source = source;
		this.openChar = openChar;
		this.closeChar = closeChar;
		this.reset();
	}
	
	public void reset(String source, char charDelimiter) {
		reset(source, charDelimiter, charDelimiter);
	}
	
	public boolean find() {
		int inQuoted = 0, nested = 0;
		char quoteChar = 0;
		beginIndex = -1;
		endIndex = -1;
		// When the open and close characters are equal, the close test wins, so $a$b$ yields $a$.
		// With distinct ones, as in {a{b}c}, the depth reaches 2 and the whole outer span is
		// returned.
		for ( ; position < source.length(); ++position) {
			char c = source.charAt(position);
			// Quote state is checked first, so delimiters inside quotes, even within an open
			// symbol, are ignored until the matching quote closes.
			if (inQuoted != 0)
			  inQuoted = c == quoteChar ? 0 : 1;
			else if (c == '\'' || c == '"') {
				inQuoted = 1;
				quoteChar = c;
			}
			else if (nested > 0) {
			  if (c == closeChar) {
				  if (--nested <= 0) {
					  endIndex = position + 1;
					  ++position;
					  break;
				  }
			  } else if (c == openChar)
			    ++nested;
			}
			else if (c == openChar) {
				nested = 1;
				beginIndex = position;
			}
		}
		// An opener that is never closed leaves position at the end and returns false.
		return (beginIndex >= 0 && endIndex >= 0);
	}
	
	public String get() {
		return (beginIndex >= 0 && endIndex > beginIndex) ?
			source.substring(beginIndex, endIndex) : "";
	}
	
	public String getNet() {
		String src = get();
		// Strips the first and last characters, so $x$ gives x.
		return src.length() >= 2 ? src.substring(1, src.length() - 1) : src;
	}
	
	public int getBeginIndex() {
		return beginIndex;
	}
	
	public int getEndIndex() {
		return endIndex;
	}
	
	public void moveTo(int position) {
		this.position = position;
	}
}
