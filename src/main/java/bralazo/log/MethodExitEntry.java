package bralazo.log;

/**
 * An exit line; the caller given after "returnTo:" may be null.
 */
public class MethodExitEntry extends LogEntry {
    private final int thread;
    private MethodCallEntry caller;

    public MethodExitEntry(int thread) {
        this.thread = thread;
    }

    public EntryType getEntryType() {
        return EntryType.METHOD_EXIT;
    }

    public void setCallerInfo(MethodCallEntry caller) {
        this.caller = caller;
    }

    public MethodCallEntry getCaller() {
        return caller;
    }

    public int getThreadIndex() {
        return thread;
    }
}
