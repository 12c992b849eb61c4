package com.jalratro.econnect.rmi;

import com.jalratro.econnect.dataformat.VariantHoldable;

import java.lang.reflect.Method;

/**
 * Tells how each parameter of a remote method travels: 2 for an in/out holder (a
 * VariantHoldable, whose value goes there and back), 3 for a callback (an interface of the
 * caller's that is no java.* type: the calls the waiter makes on it are replayed on the caller's
 * object), 1 for a plain value. A method with a callback parameter is asynchronous: the caller
 * does not wait for its result.
 */
public class RMIMethodParser {
	private final Class<?>[] parameters;
	private final int[] actions;
	private boolean asynchronous = false;

	/**
	 * Example: parameters (String, a VariantHoldable type, a callback interface) give actions 1,
	 * 2, 3 and make the method asynchronous.
	 */
	public RMIMethodParser(Method method) {
		parameters = method.getParameterTypes();
		actions = new int[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Class<?> type = parameters[i];
			// Checked first, so a holder interface counts as 2, never as a callback.
			if (VariantHoldable.class.isAssignableFrom(type)) {
				actions[i] = 2;
			} else if (type.isInterface() && !type.getName().startsWith("java.")) {
				actions[i] = 3;
				asynchronous = true;
			} else {
				actions[i] = 1;
			}
		}
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public int getParameterCount() {
		return parameters.length;
	}

	/**
	 * The index runs from 0 to getParameterCount() - 1.
	 */
	public int getParameterAction(int index) {
		return actions[index];
	}

	public Class<?> getParameter(int index) {
		return parameters[index];
	}
}
