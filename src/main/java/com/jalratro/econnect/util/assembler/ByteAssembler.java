/*
 * Stores a Byte as exactly one raw byte and reads back only the first byte of the data, ignoring
 * any others.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

public class ByteAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return new byte[] {((Byte)obj).byteValue()};
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return new Byte(data[0]);
    }

}
