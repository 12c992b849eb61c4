package com.jalratro.econnect.db;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The columns and keys of a table, as DataDictionary caches them.
 */
class Table {
	HashMap<String, Column> columns = new HashMap<String, Column>();
	String primaryKey;
	/**
	 * The lists keep their entries in the order they were added.
	 */
	HashMap<String, ArrayList<String>> keys = new HashMap<String, ArrayList<String>>();
}
