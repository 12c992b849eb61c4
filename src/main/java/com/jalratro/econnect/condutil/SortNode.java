/*
 * Holds one sort key of a SortList: a field name and whether its rows run in descending order.
 */
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/**
 * A field of a SortList.
 */
public class SortNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;

	public boolean descending;

	public SortNode(String name, boolean descending) {
		this.name = name;
		this.descending = descending;
	}
}
