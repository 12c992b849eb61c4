package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

/**
 * Encodes a Boolean as the single byte 'T' or 'F'. Decoding treats any first byte other than 'T'
 * as false.
 */
public class BooleanAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return new byte[] {((Boolean)obj).booleanValue() ? (byte)'T' : (byte)'F'};
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return data[0] == 'T' ? Boolean.TRUE : Boolean.FALSE;
    }

}
