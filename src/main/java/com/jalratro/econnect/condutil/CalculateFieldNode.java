package com.jalratro.econnect.condutil;

import com.jalratro.econnect.util.TokenParser;

/**
 * A computed column: an expression, or an aggregate such as SUM of it.
 */
public class CalculateFieldNode extends FieldNode {
	private static final long serialVersionUID = 1L;

	// Aggregate function, such as SUM or COUNT; "" for none
	public String operation = "";

	// SQL expression over logical field names
	public String expression = "";

	/**
	 * Empty node for decode to fill.
	 */
	public CalculateFieldNode() {
	}

	/**
	 * @return name, operation and expression, "|" doubled and each followed by "|;"
	 */
	@Override
	public String encode() {
		// Example: name "a", operation "SUM", expression "x" encode to "a|;SUM|;x|;".
		return TokenParser.appendDelimiter(name, '|') + "|;" + TokenParser.appendDelimiter(operation, '|') + "|;"
				+ TokenParser.appendDelimiter(expression, '|') + "|;";
	}

	@Override
	public void decode(String code) {
		// The -1 limit keeps empty trailing parts; parts that are missing decode as "".
		String[] parts = code.split("\\|;", -1);
		name = TokenParser.stripOffDelimiter(parts[0], '|');
		operation = parts.length > 1 ? TokenParser.stripOffDelimiter(parts[1], '|') : "";
		expression = parts.length > 2 ? TokenParser.stripOffDelimiter(parts[2], '|') : "";
	}
}
