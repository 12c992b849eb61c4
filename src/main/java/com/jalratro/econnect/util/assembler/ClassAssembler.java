/*
 * Transfers a Class by its getName string. Decoding first asks
 * UniversalObjectDeserializer.getClass, then falls back to Class.forName on the raw name. A name
 * that neither can resolve becomes a FormatException.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.util.UniversalObjectAssembler;
import com.jalratro.econnect.util.UniversalObjectDeserializer;

public class ClassAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        return ((Class)obj).getName().getBytes();
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        String s = new String(data);

        try {
            // For an object-array name such as "[Ljava.lang.String;", the element name
            // "java.lang.String" is resolved and the array name rebuilt from it. Primitive array
            // names such as "[I" skip this branch.
            boolean isArray = s.startsWith("[L") && s.endsWith(";");
            Class cls = UniversalObjectDeserializer.getClass(isArray ?
                    s.substring("[L".length(), s.length() - ";".length()) : s);

            if (isArray) {
                cls = Class.forName("[L" + cls.getName() + ";");
            }

            return cls;
        }
        catch (ClassNotFoundException ignore) {
            try {
                return Class.forName(s);
            }
            catch (ClassNotFoundException e) {
                throw new FormatException(e.getMessage());
            }
        }
    }

}
