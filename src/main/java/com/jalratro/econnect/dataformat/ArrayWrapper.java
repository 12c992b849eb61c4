package com.jalratro.econnect.dataformat;

import java.util.Arrays;

/**
 * An array that is equal to another with equal items, so that it can key a HashMap.
 */
public class ArrayWrapper {
	private final Object[] data;

	public ArrayWrapper(Object[] data) {
		// The array is kept, not copied. Changing its items after it keys a map changes its hash.
		this.data = data;
	}

	public Object[] getData() {
		return data;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ArrayWrapper && Arrays.equals(data, ((ArrayWrapper) o).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
