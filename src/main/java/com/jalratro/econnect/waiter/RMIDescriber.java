/*
 * Declares one operation that turns a method name, its signature and its argument array into a
 * String.
 */
package com.jalratro.econnect.waiter;

public abstract interface RMIDescriber {
  public abstract String describe(String methodName, String signature,
                                  Object[] arguments);
}
