/*
 * Reads Java-serialized mission data while renaming and restricting the classes it loads. mapClass
 * registers simple-name-to-local-class pairs before readObject; each class descriptor in the
 * stream then passes through resolveClass, which returns a mapped local class or
 * java.util.ArrayList and otherwise throws InvalidClassException, and proxy descriptors are always
 * refused.
 */
package com.galravan.uav.data.yuneec.mission;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MissionReader extends ObjectInputStream {
    private static final Set<String> PERMITTED_CLASSES = Collections.singleton(ArrayList.class.getName());

    private Map<String, String> mappedClasses = new HashMap<>();

    public MissionReader(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Keys are simple names without a package, and registering the same name again replaces its
     * target; mappings must be in place before readObject is called.
     */
    public void mapClass(String classname, String mappedClass) {
        mappedClasses.put(classname, mappedClass);
    }

    // Mapped classes are matched on their simple name, ignoring the stored package.
    // Apart from mapped classes, only the route's collection superclass may be resolved.
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String classname = desc.getName().substring(desc.getName().lastIndexOf('.') + 1);
        if (mappedClasses.containsKey(classname)) {
            // Loads the class through this class's loader without running static initialisers; the
            // stream's serialVersionUID must still equal the local class's or the read fails.
            return Class.forName(mappedClasses.get(classname), false, getClass().getClassLoader());
        }
        if (!PERMITTED_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in mission data");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected proxy class in mission data");
    }
}
