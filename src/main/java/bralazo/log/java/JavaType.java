/*
 * Splits a log type string, with slashes turned into dots, into a namespace and a simple name; the
 * type-name getters return these same values.
 */
package bralazo.log.java;

import bralazo.log.Type;

/**
 * A type from a log type string; "/" becomes ".".
 */
public class JavaType implements Type {
    private final String fullName;
    private final String nameSpace;
    private final String name;

    public JavaType(String logName) {
        fullName = logName.replace('/', '.');
        // For "a/b/C", i is 3, so nameSpace is "a.b" and name is "C"; with no dot, i is -1 and
        // name is the whole string.
        int i = fullName.lastIndexOf('.');
        nameSpace = i < 0 ? "" : fullName.substring(0, i);
        name = fullName.substring(i + 1);
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getFullName() {
        return fullName;
    }

    public String getTypeName() {
        return fullName;
    }

    public String getSimpleTypeName() {
        return name;
    }
}
