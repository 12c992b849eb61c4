/*
 * Carries a ConditionTree as its encode() text, passed through unicodeToUtf8 and then turned into
 * bytes. unmarshal reverses both steps and decodes the text into a new tree.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class ConditionTreeAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return StringUtilities.unicodeToUtf8(((ConditionTree)obj)
                .encode()).getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        ConditionTree ct = new ConditionTree();
        ct.decode(StringUtilities.utf8ToUnicode(new String(data)));
        return ct;
    }

}
