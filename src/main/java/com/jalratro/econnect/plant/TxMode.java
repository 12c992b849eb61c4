package com.jalratro.econnect.plant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The transaction mode of a waiter method, or of all the methods of a waiter interface:
 * TxBase.TX_NONE, TX_REQUIRED or TX_REQUIRED_NEW.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface TxMode {
	// Any other value makes Stub join the current transaction without starting one.
	int value();
}
