/*
 * Writes a HashMap as alternating key and value objects through UniversalObjectSerializer. It
 * rebuilds the map by reading key and value pairs until the deserializer reports end of data.
 * Serializer and deserializer failures are rethrown as IllegalArgumentException with the original
 * message.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.util.UniversalObjectAssembler;
import com.jalratro.econnect.util.UniversalObjectDeserializer;
import com.jalratro.econnect.util.UniversalObjectSerializer;

import java.util.HashMap;

public class HashMapAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        HashMap map = (HashMap)obj;
        UniversalObjectSerializer os = new UniversalObjectSerializer();
        try {
            os.open();
            try {
                // Keys are snapshotted into an array, and each value is fetched with get. Pairs
                // come out in the map's iteration order.
                for (Object key : map.keySet().toArray()) {
                    os.writeObject(key);
                    os.writeObject(map.get(key));
                }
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
            HashMap map = new HashMap();
            is.prepare(data);
            try {
                while (!is.eof()) {
                    // Java evaluates arguments left to right, so the first read is the key and the
                    // second is its value.
                    map.put(is.readObject(), is.readObject());
                }
                return map;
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
