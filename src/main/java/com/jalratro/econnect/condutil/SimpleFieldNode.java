package com.jalratro.econnect.condutil;

/**
 * A column of the table, by its logical name.
 */
public class SimpleFieldNode extends FieldNode {
	private static final long serialVersionUID = 1L;

	public SimpleFieldNode() {
	}

	@Override
	public String encode() {
		return name;
	}

	@Override
	public void decode(String code) {
		// The code is the bare name, with no tag or delimiter.
		name = code;
	}
}
