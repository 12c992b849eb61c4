/*
 * Hands both directions to TransientRecordSet. marshal returns the set's own marshal bytes, and
 * unmarshal fills a newly constructed set from the data, ignoring type.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class TransientRecordSetAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((TransientRecordSet)obj).marshal();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        TransientRecordSet trs = new TransientRecordSet();
        trs.unmarshal(data);
        return trs;
    }

}
