/*
 * Caches one JavaType per raw log string, so repeated lookups return the same instance.
 */
package bralazo.log.java;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link JavaType} per distinct type string.
 */
public class JavaTypeManager {
    private final Map<String, JavaType> types = new HashMap<String, JavaType>();

    public JavaType getType(String name) {
        // Keys are the strings before slash conversion, so "a/B" and "a.B" get separate entries.
        JavaType t = types.get(name);
        if (t == null) {
            t = new JavaType(name);
            types.put(name, t);
        }
        return t;
    }
}
