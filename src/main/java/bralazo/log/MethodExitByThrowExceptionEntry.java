/*
 * An exit that ended by an exception, with the exception's name; it is still a MethodExitEntry but
 * reports its own entry kind.
 */
package bralazo.log;

/**
 * An exit by an exception.
 */
public class MethodExitByThrowExceptionEntry extends MethodExitEntry {
    private final String exception;

    public MethodExitByThrowExceptionEntry(int thread, String exception) {
        super(thread);
        this.exception = exception;
    }

    public EntryType getEntryType() {
        return EntryType.METHOD_EXIT_BY_EXCEPTION;
    }

    public String getExceptionName() {
        return exception;
    }
}
