package com.jalratro.econnect.dataformat;

/**
 * A column of RecordSet.textOut.
 */
public class RecordFieldTextFormat {
	/** Name of the field shown. */
	public String name;
	/** Column heading. */
	public String caption;
	/** Column width. */
	public int length;
	/** 0 left, 1 right, 2 centre. */
	public int align;

	/**
	 * Values are stored as given; neither the width nor the alignment code is range-checked.
	 */
	public RecordFieldTextFormat(String name, String caption, int length, int align) {
		this.name = name;
		this.caption = caption;
		this.length = length;
		this.align = align;
	}
}
