/*
 * Carries a SortList as its encode() text, passed through unicodeToUtf8 and turned into bytes.
 * unmarshal undoes both conversions and decodes the text into a new SortList.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class SortListAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return StringUtilities.unicodeToUtf8(((SortList)obj).encode())
                .getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        SortList sl = new SortList();
        sl.decode(StringUtilities.utf8ToUnicode(new String(data)));
        return sl;
    }

}
