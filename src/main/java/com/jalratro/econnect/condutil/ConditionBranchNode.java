/*
 * Holds one branch of a condition tree and turns it into a length-prefixed text code, reads it
 * back from that code, writes it as SQL and deep-copies it. encode and decode share the static
 * helpers tagOf and newNode, which ConditionTree also uses for its root, so a code written by
 * encode reads back through decode with each child rebuilt by its tag. toSql recurses into each
 * child and joins the non-empty results with the operator.
 */
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.FormatException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Conditions joined by AND or OR, or one condition negated by NOT.
 */
public class ConditionBranchNode extends ConditionNode {
	private static final long serialVersionUID = 1L;

	// "AND", "OR" or "NOT".
	public String operator;

	// The joined conditions; NOT takes the first.
	public ArrayList<ConditionNode> children = new ArrayList<ConditionNode>();

	public ConditionBranchNode() {
		this("AND");
	}

	public ConditionBranchNode(String operator) {
		this.operator = operator;
	}

	/**
	 * The operator, the number of children, then each child as its tag (L leaf, B branch), the
	 * length of its code and its code: "AND|;2|;L12|;...".
	 */
	@Override
	public String encode() {
		// The header is the operator and the child count, each ended by "|;"; an AND of two leaves
		// starts "AND|;2|;".
		StringBuilder code = new StringBuilder(operator + "|;" + children.size() + "|;");
		for (ConditionNode child : children) {
			String childCode = child.encode();
			// The length prefix lets decode skip over any "|;" inside a child: a leaf whose code
			// is "x|;y|;" (6 characters) is written "L6|;x|;y|;".
			code.append(tagOf(child)).append(childCode.length()).append("|;").append(childCode);
		}
		return code.toString();
	}

	@Override
	public void decode(String code) throws FormatException {
		try {
			int end = code.indexOf("|;");
			operator = code.substring(0, end);
			int pos = end + 2;
			end = code.indexOf("|;", pos);
			int count = Integer.parseInt(code.substring(pos, end));
			pos = end + 2;
			children.clear();
			// Reads count children, each as a tag character, its length, "|;" and then exactly
			// that many characters.
			for (int i = 0; i < count; i++) {
				char tag = code.charAt(pos);
				end = code.indexOf("|;", pos);
				int length = Integer.parseInt(code.substring(pos + 1, end));
				pos = end + 2;
				children.add(newNode(tag, code.substring(pos, pos + length)));
				pos += length;
			}
		} catch (FormatException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new FormatException("Invalid condition code: " + code);
		}
	}

	@Override
	public String toSql(HashMap<String, String> keyMap) {
		StringBuilder sql = new StringBuilder();
		for (ConditionNode child : children) {
			String childSql = child.toSql(keyMap);
			// Children that give no SQL are skipped, so they leave no dangling operator.
			if (childSql.length() == 0) continue;
			// NOT gives only its first non-empty child, in parentheses; later children are not
			// read.
			if (operator.equals("NOT")) return "NOT (" + childSql + ")";
			if (sql.length() > 0) sql.append(' ').append(operator).append(' ');
			// Branch children keep their own grouping in parentheses, so an OR inside an AND stays
			// together.
			sql.append(child instanceof ConditionBranchNode ? "(" + childSql + ")" : childSql);
		}
		return sql.toString();
	}

	@Override
	public Object clone() {
		ConditionBranchNode node = new ConditionBranchNode(operator);
		for (ConditionNode child : children) {
			node.children.add((ConditionNode) child.clone());
		}
		return node;
	}

	static char tagOf(ConditionNode node) {
		return node instanceof ConditionBranchNode ? 'B' : 'L';
	}

	static ConditionNode newNode(char tag, String code) throws FormatException {
		ConditionNode node;
		if (tag == 'B') node = new ConditionBranchNode();
		else if (tag == 'L') node = new ConditionLeafNode();
		else throw new FormatException("Invalid condition node tag: " + tag);
		node.decode(code);
		return node;
	}
}
