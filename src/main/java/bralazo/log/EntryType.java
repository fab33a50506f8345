/*
 * The kind of each log entry, as getEntryType answers it.
 */
package bralazo.log;

public enum EntryType {
    METHOD_CALL, METHOD_EXIT, METHOD_EXIT_BY_EXCEPTION, THREAD_START
}
