/*
 * Describes a method of the log by class, name, return and argument types and a static flag, with
 * value equality so equal methods read from different lines match.
 */
package bralazo.log.java;

import bralazo.log.MethodData;
import bralazo.log.Type;

import java.util.Arrays;
import java.util.Objects;

/**
 * A method of the log, compared by value.
 */
public class JavaMethod implements MethodData {
    private final JavaType cls;
    private final String name;
    private final JavaType ret;
    private final JavaType[] args;
    private final boolean isStatic;

    public JavaMethod(JavaType cls, String name, JavaType ret, JavaType[] args, boolean isStatic) {
        this.cls = cls;
        this.name = name;
        this.ret = ret;
        this.args = args;
        this.isStatic = isStatic;
    }

    public String getName() {
        return name;
    }

    public Type getBelongClass() {
        return cls;
    }

    public Type[] getArgumentTypes() {
        return args;
    }

    public Type getReturnType() {
        return ret;
    }

    public boolean isConstructor() {
        // "<init>" is the JVM's name for constructors.
        return name.equals("<init>");
    }

    public boolean equals(Object o) {
        if (!(o instanceof JavaMethod)) return false;
        JavaMethod m = (JavaMethod) o;
        return cls.equals(m.cls) && name.equals(m.name) && ret.equals(m.ret)
            && Arrays.equals(args, m.args) && isStatic == m.isStatic;
    }

    public int hashCode() {
        // isStatic is left out of the hash, which keeps the rule that equal methods share a hash;
        // two methods differing only in isStatic hash alike but are unequal.
        return Objects.hash(cls, name, ret, Arrays.hashCode(args));
    }
}
