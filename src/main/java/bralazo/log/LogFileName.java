/*
 * Wraps the path of a log as a File; a string path is turned into one.
 */
package bralazo.log;

import java.io.File;

/**
 * Names a log file.
 */
public class LogFileName {
    private final File file;

    public LogFileName(File file) {
        this.file = file;
    }

    public LogFileName(String path) {
        this(new File(path));
    }

    public File getFileObject() {
        return file;
    }
}
