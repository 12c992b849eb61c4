/*
 * Turns a List into bytes by writing each element in order through a UniversalObjectSerializer. It
 * rebuilds an ArrayList by reading objects until the deserializer reports end of data. Failures
 * inside the serializer or deserializer surface as IllegalArgumentException carrying only the
 * original message.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;
import com.jalratro.econnect.util.UniversalObjectDeserializer;
import com.jalratro.econnect.util.UniversalObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class ArrayListAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        List list = (List)obj;
        UniversalObjectSerializer os = new UniversalObjectSerializer();
        try {
            os.open();
            try {
                // Elements are written in iteration order, so unmarshal yields the same sequence.
                for (Object item : list) {
                    os.writeObject(item);
                }
                // export runs before the finally block's close, so the bytes are taken while the
                // serializer is still open.
                return os.export();
            }
            finally {
                os.close();
            }
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    public Object unmarshal(Class<?> type, byte[] data) {
        UniversalObjectDeserializer is = new UniversalObjectDeserializer();
        try {
            // The result is always an ArrayList, whatever List type was marshalled, because the
            // type argument is ignored.
            List list = new ArrayList();
            is.prepare(data);
            try {
                while (!is.eof()) {
                    list.add(is.readObject());
                }
                return list;
            }
            finally {
                is.close();
            }
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

}
