/*
 * One call from the log: its thread, call number, method, the object called and a caller location,
 * all fixed at construction.
 */
package bralazo.log;

/**
 * A call line.
 */
public class MethodCallEntry extends LogEntry {
    private final int thread;
    private final int timestamp;
    private final MethodData method;
    private final int objectId;
    private final long callerLocation;

    public MethodCallEntry(int thread, int timestamp, MethodData method, int objectId, long callerLocation) {
        this.thread = thread;
        this.timestamp = timestamp;
        this.method = method;
        this.objectId = objectId;
        this.callerLocation = callerLocation;
    }

    /**
     * Readers dispatch on this value; a call entry never reports any other kind.
     */
    public EntryType getEntryType() {
        return EntryType.METHOD_CALL;
    }

    public int getThreadIndex() {
        return thread;
    }

    public MethodData getMethod() {
        return method;
    }

    public int getObjectId() {
        return objectId;
    }

    /** The call number of the line (its "timestamp"). */
    public int getMethodCallCount() {
        return timestamp;
    }
}
