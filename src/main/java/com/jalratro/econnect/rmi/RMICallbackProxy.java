package com.jalratro.econnect.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

/**
 * Stands on the server for the callback parameters of an asynchronous call: it records each call
 * the waiter makes on them, to be sent back and replayed on the caller's objects.
 */
public class RMICallbackProxy {
	/**
	 * The three queues stay parallel: entry i of each describes the same call, which is why they
	 * are filled under one lock on this object.
	 */
	private final Vector<Integer> stubQueue = new Vector<Integer>();
	private final Vector<Method> methodQueue = new Vector<Method>();
	private final Vector<Object[]> argQueue = new Vector<Object[]>();

	/**
	 * @param type the callback interface
	 * @param index the index of the parameter it stands for
	 * @return an object of the interface whose calls are recorded and answer a default value
	 */
	public Object newStub(Class<?> type, final int index) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Methods of Object are answered here and not recorded, so hashing or printing a
				// stub adds nothing to the queues.
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("equals") ? proxy == args[0]
							: method.getName().equals("hashCode") ? System.identityHashCode(proxy)
									: RMICallbackProxy.class.getSimpleName() + "#" + index;
				}
				synchronized (RMICallbackProxy.this) {
					stubQueue.add(index);
					methodQueue.add(method);
					// A method without parameters gets null args, which is stored as an empty
					// array.
					argQueue.add(args == null ? new Object[0] : args);
				}
				Class<?> returnType = method.getReturnType();
				// The waiter gets 0, false or null back, because a recorded call has no real
				// result here.
				return returnType.isPrimitive() && returnType != void.class ? zero(returnType) : null;
			}
		});
	}

	private static Object zero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == char.class) return '\0';
		if (type == byte.class) return (byte) 0;
		if (type == short.class) return (short) 0;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		return 0d;
	}

	public synchronized int getCalls() {
		return methodQueue.size();
	}

	/**
	 * The getters return the live vectors; reading the three consistently while calls are still
	 * recorded needs a lock on this object.
	 */
	public Vector<Integer> getStubQueue() {
		return stubQueue;
	}

	public Vector<Method> getMethodQueue() {
		return methodQueue;
	}

	public Vector<Object[]> getArgQueue() {
		return argQueue;
	}
}
