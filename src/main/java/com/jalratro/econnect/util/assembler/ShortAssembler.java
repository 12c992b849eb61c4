/*
 * Sends a Short as its decimal string and parses it back with the Short(String) constructor, which
 * rejects values outside -32768 to 32767.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

public class ShortAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((Short)obj).toString().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return new Short(new String(data));
    }

}
