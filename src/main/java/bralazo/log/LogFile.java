package bralazo.log;

import java.util.Iterator;

/**
 * A parsed log: its entries in file order and its file name.
 */
public interface LogFile {
    Iterator<LogEntry> getEntries();

    LogFileName getFilename();
}
