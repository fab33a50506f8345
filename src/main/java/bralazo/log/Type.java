package bralazo.log;

/**
 * A type as the log names it.
 */
public interface Type {
    /** The class name, the last segment. */
    String getName();

    /** The dotted package, "" for none. */
    String getNameSpace();

    String getFullName();

    String getTypeName();

    String getSimpleTypeName();
}
