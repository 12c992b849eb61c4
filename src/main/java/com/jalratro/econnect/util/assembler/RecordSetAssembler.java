/*
 * Passes the work to RecordSet. marshal returns its marshal() bytes, and unmarshal loads the data
 * into a new RecordSet, ignoring the type argument.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class RecordSetAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((RecordSet)obj).marshal();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        RecordSet rs = new RecordSet();
        rs.unmarshal(data);
        return rs;
    }

}
