package bralazo.log;

import bralazo.log.java.JavaTypeManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A log in the text format, read line by line with one {@link JavaTypeManager} and one
 * {@link TextLogLineParser}. Blank lines and lines the parser answers null for are skipped.
 */
public class TextLogFile implements LogFile {
    private final LogFileName filename;
    private final List<LogEntry> entries = new ArrayList<LogEntry>();

    /**
     * @throws UncheckedIOException when the file cannot be read; the message holds its path
     */
    public TextLogFile(LogFileName filename) {
        this.filename = filename;
        TextLogLineParser parser = new TextLogLineParser(new JavaTypeManager());
        try (BufferedReader reader = new BufferedReader(new FileReader(filename.getFileObject()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0) continue;
                LogEntry entry = parser.parseLine(line);
                if (entry != null) entries.add(entry);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + filename.getFileObject().getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public Iterator<LogEntry> getEntries() {
        return entries.iterator();
    }

    public LogFileName getFilename() {
        return filename;
    }
}
