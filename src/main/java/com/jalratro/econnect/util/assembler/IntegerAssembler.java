/*
 * Sends an Integer as its decimal string. Integer.valueOf throws NumberFormatException on text
 * that is not a valid int.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

public class IntegerAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((Integer)obj).toString().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return Integer.valueOf(new String(data));
    }

}
