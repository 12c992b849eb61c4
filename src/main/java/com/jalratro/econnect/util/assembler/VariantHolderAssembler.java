/*
 * Carries a VariantHolder's value field. marshal writes that one object through
 * UniversalObjectSerializer and exports the bytes, and unmarshal reads one object back into a new
 * holder. Serializer and deserializer failures become IllegalArgumentException with the original
 * message.
 */
package com.jalratro.econnect.util.assembler;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.UniversalObjectAssembler;
import com.jalratro.econnect.util.UniversalObjectDeserializer;
import com.jalratro.econnect.util.UniversalObjectSerializer;

public class VariantHolderAssembler implements UniversalObjectAssembler {

    public byte[] marshal(Class<?> type, Object obj) {
        VariantHolder variantHolder = (VariantHolder)obj;
        UniversalObjectSerializer os = new UniversalObjectSerializer();
        try {
            os.open();
            try {
                // Exactly one object is written, which matches the single readObject in unmarshal.
                os.writeObject(variantHolder.value);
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
            VariantHolder variantHolder = new VariantHolder();
            is.prepare(data);
            try {
                // Only the first object is read, so any later bytes are ignored. close still runs
                // if reading fails.
                variantHolder.value = is.readObject();
            }
            finally {
                is.close();
            }
            return variantHolder;
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

}
