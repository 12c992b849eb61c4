package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.FormatException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A node of a condition tree: a condition (ConditionLeafNode) or conditions joined by AND, OR or
 * NOT (ConditionBranchNode).
 */
public abstract class ConditionNode implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** The text form of the node. */
	public abstract String encode();

	/** Reads the text form of encode. */
	public abstract void decode(String code) throws FormatException;

	/**
	 * @param keyMap map of the logical field names to the names in the database, or null
	 * @return the condition as SQL, with $...$ placeholders for the database layer; "" for none
	 */
	public abstract String toSql(HashMap<String, String> keyMap);

	/**
	 * Each subclass returns its own copy. The method is public and declares no
	 * CloneNotSupportedException, so callers need not catch it.
	 */
	@Override
	public abstract Object clone();
}
