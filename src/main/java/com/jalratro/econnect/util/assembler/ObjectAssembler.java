/*
 * Carries no content: any object marshals to zero bytes, and unmarshal returns a new plain Object
 * regardless of the data.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

public class ObjectAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return new byte[0];
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return new Object();
    }

}
