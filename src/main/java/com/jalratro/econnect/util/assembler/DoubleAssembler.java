package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

import java.math.BigDecimal;

/**
 * new BigDecimal(double) writes the exact binary value, so 0.1 comes out as a long digit string;
 * parsing returns the same double.
 */
public class DoubleAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        double value = ((Double)obj).doubleValue();
        // NaN and the infinities have no BigDecimal; they are written as Double.valueOf reads them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value).getBytes();
        }
        return (new BigDecimal(value)).toPlainString().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return Double.valueOf(new String(data));
    }

}
