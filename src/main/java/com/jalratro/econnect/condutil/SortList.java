package com.jalratro.econnect.condutil;

import com.jalratro.econnect.util.TokenParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The order of the rows a query returns: field names, each ascending or descending.
 */
public class SortList extends ArrayList<SortNode> {
	private static final long serialVersionUID = 1L;

	/**
	 * @return each field as its name and A or D, "|" doubled and each followed by "|;"
	 */
	public String encode() {
		StringBuilder code = new StringBuilder();
		for (SortNode node : this) {
			code.append(TokenParser.appendDelimiter(node.name, '|')).append("|;")
					.append(node.descending ? "D" : "A").append("|;");
		}
		return code.toString();
	}

	public void decode(String code) {
		clear();
		String[] parts = code.split("\\|;");
		// Parts come in name and direction pairs: "NAME|;A|;AGE|;D|;" splits into four parts and
		// gives two nodes. A lone last name is dropped, and any direction but D reads as
		// ascending.
		for (int i = 0; i + 1 < parts.length; i += 2) {
			add(new SortNode(TokenParser.stripOffDelimiter(parts[i], '|'), parts[i + 1].equals("D")));
		}
	}

	/**
	 * @param keyMap map of the logical field names to the names in the database, or null
	 * @return the list of an ORDER BY clause, such as "T.NAME, T.AGE DESC"
	 */
	public String toSql(HashMap<String, String> keyMap) {
		StringBuilder sql = new StringBuilder();
		for (SortNode node : this) {
			// A name with no entry in keyMap, or a null keyMap, is written as it stands.
			String name = keyMap != null && keyMap.get(node.name) != null ? keyMap.get(node.name) : node.name;
			if (sql.length() > 0) sql.append(", ");
			sql.append(name).append(node.descending ? " DESC" : "");
		}
		return sql.toString();
	}
}
