/*
 * Writes a BigDecimal as its plain-notation string and parses it back, so 1E+3 travels as "1000".
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

import java.math.BigDecimal;

public class BigDecimalAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((BigDecimal)obj).toPlainString().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return new BigDecimal(new String(data));
    }

}
