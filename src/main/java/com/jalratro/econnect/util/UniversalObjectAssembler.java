/*
 * Contract for converting an object of a given class to bytes and back.
 */
package com.jalratro.econnect.util;

/**
 * 拼装接口, 实现此接口后, 即可将类的对象转换为字节数组
 */
public interface UniversalObjectAssembler {
	byte[] marshal(Class<?> iClass, Object object);
	Object unmarshal(Class<?> iClass, byte[] rawArray);	
}
