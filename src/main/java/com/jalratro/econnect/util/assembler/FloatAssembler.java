package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;

import java.math.BigDecimal;

/**
 * The float is widened to its exact binary value before writing, so 0.1f produces many digits.
 */
public class FloatAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        float value = ((Float)obj).floatValue();
        // NaN and the infinities have no BigDecimal; they are written as Float.valueOf reads them.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return Float.toString(value).getBytes();
        }
        return (new BigDecimal(value)).toPlainString().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return Float.valueOf(new String(data));
    }

}
