/*
 * Sends a String after StringUtilities.unicodeToUtf8 and restores it with utf8ToUnicode. The type
 * argument is ignored in both directions.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class StringAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return StringUtilities.unicodeToUtf8((String)obj).getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return StringUtilities.utf8ToUnicode(new String(data));
    }

}
