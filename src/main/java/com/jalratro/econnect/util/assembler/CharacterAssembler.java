/*
 * Sends a Character as a one-character string passed through StringUtilities.unicodeToUtf8.
 * Decoding reverses that conversion and keeps only the first character.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UniversalObjectAssembler;

public class CharacterAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return StringUtilities.unicodeToUtf8(((Character)obj).toString()).getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        return Character.valueOf(StringUtilities.utf8ToUnicode(new String(data)).charAt(0));
    }

}
