package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.FormatException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A condition of a query: a leaf or branch node at its root, none for no condition.
 */
public class ConditionTree implements Serializable {
	private static final long serialVersionUID = 1L;

	public ConditionNode root;

	public ConditionTree() {
	}

	/**
	 * @return the tag of the root (L leaf, B branch) and its code; "" for no condition
	 */
	public String encode() {
		return root == null ? "" : ConditionBranchNode.tagOf(root) + root.encode();
	}

	public void decode(String code) throws FormatException {
		// The first character is the tag that encode puts before the root's code, and the rest
		// goes to the node. Empty text clears the root.
		root = code.length() == 0 ? null : ConditionBranchNode.newNode(code.charAt(0), code.substring(1));
	}

	/**
	 * @see ConditionNode#toSql(HashMap)
	 */
	public String toSql(HashMap<String, String> keyMap) {
		return root == null ? "" : root.toSql(keyMap);
	}
}
