package com.jalratro.econnect.plant;

import java.lang.reflect.Method;

/**
 * Reads the mode from the @TxMode of the method, else of its interface; TX_NONE without either.
 */
public class AnnotationTxModeParser implements TxModeParser {
	public int parse(Method method) {
		TxMode mode = method.getAnnotation(TxMode.class);
		if (mode == null) {
			// Only the declaring interface is checked, so a mode on one of its super-interfaces is
			// not found.
			mode = method.getDeclaringClass().getAnnotation(TxMode.class);
		}
		return mode != null ? mode.value() : TxBase.TX_NONE;
	}
}
