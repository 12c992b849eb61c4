/*
 * Contract for objects that write themselves to bytes and restore their state from bytes,
 * reporting malformed input as FormatException.
 */
package com.jalratro.econnect.util;

import com.jalratro.econnect.dataformat.FormatException;

/**
 * 定义了2个基本的方法: 序列化为字节数组, 以及从字节数组反序列化
 */
public interface UniversalTransferable {
	byte[] serialize();
	void deserialize(byte[] array) throws FormatException;
}
