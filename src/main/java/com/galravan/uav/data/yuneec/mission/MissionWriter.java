/*
 * Serializes objects as ObjectOutputStream does, but writes registered local classes under other
 * class names. addMapping records local-to-foreign name pairs; writeClassDescriptor then writes
 * the foreign name together with the local class's serialVersionUID and fields, while unmapped
 * classes such as ArrayList keep the standard descriptor.
 */
package com.galravan.uav.data.yuneec.mission;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MissionWriter extends ObjectOutputStream {
    private Map<String, String> mappedClasses = new HashMap<>();

    public MissionWriter(OutputStream out) throws IOException {
        super(out);
    }

    public void addMapping(Class<?> class_, String classname) {
        mappedClasses.put(class_.getName(), classname);
    }

    // Mapped classes are written with a hand-built descriptor carrying the mapped class name
    @Override
    protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        if (!mappedClasses.containsKey(desc.getName())) {
            super.writeClassDescriptor(desc);
            return;
        }

        writeUTF(mappedClasses.get(desc.getName()));
        writeLong(desc.getSerialVersionUID());

        // The flag byte carries only SC_SERIALIZABLE, so readers treat the field data as
        // default-serialized.
        writeByte(ObjectStreamConstants.SC_SERIALIZABLE);

        writeShort(desc.getFields().length);

        // Fields follow ObjectStreamClass order, which readers use to match the field values
        // written later.
        for (int i = 0; i < desc.getFields().length; i++) {
            ObjectStreamField f = desc.getFields()[i];
            writeByte(f.getTypeCode());
            writeUTF(f.getName());

            if (!f.isPrimitive()) {
                // Object fields also carry their JVM type signature, written as a string record or
                // as a back-reference to an identical earlier one.
                writeObject(f.getTypeString());
            }
        }
    }
}
