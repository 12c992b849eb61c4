/*
 * Holds one table column's metadata as read by the data dictionary from JDBC metadata.
 */
package com.jalratro.econnect.db;

class Column {
	String name;
	String label;
	int dataType;
	int length;
	int decimal;
	boolean nullable;
}
