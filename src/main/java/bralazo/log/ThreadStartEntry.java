/*
 * Gives a thread index its name from a thread name line; both values are fixed at construction and
 * read back unchanged.
 */
package bralazo.log;

/**
 * A thread name line.
 */
public class ThreadStartEntry extends LogEntry {
    private final String name;
    private final int index;

    public ThreadStartEntry(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public EntryType getEntryType() {
        return EntryType.THREAD_START;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
