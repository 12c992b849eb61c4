/*
 * Sends a Long as its decimal string. Long.valueOf throws NumberFormatException on text that is
 * not a valid long.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

public class LongAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((Long)obj).toString().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return Long.valueOf(new String(data));
    }

}
