package bralazo.log;

/**
 * Base of the log entries.
 */
public abstract class LogEntry {
    public abstract EntryType getEntryType();
}
