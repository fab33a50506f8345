package bralazo.log;

/**
 * A method; equal methods have equal class, name, return and argument types.
 */
public interface MethodData {
    String getName();

    Type getBelongClass();

    Type[] getArgumentTypes();

    Type getReturnType();

    boolean isConstructor();
}
