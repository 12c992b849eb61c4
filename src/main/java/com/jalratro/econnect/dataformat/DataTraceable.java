package com.jalratro.econnect.dataformat;

/**
 * An owner that tracks the changes of its children: a record those of its fields, a record set
 * those of its records.
 */
public interface DataTraceable {
	/** Whether changes are tracked. */
	public boolean getTrace();

	/** Called before a child changes. */
	public void beforeUpdate(Object child);

	/** Called after a child changed. */
	public void afterUpdate(Object child);
}
