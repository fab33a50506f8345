/*
 * Test helpers that write lines of text to a temporary log file, parse that file into a
 * BralazoLog, and reach the model of a tab view's selected tab by reflection; the other tests
 * build their logs through read or write.
 */
package bralazo;

import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;
import bralazo.viewer.SequenceDiagramModel;
import bralazo.viewer.SequenceDiagramTabView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** Writes logs for the tests. */
public class TestLogs {
    /**
     * The lines are joined with "\n", one more newline is added at the end, and the result is
     * written as UTF-8; the file is deleted when the JVM exits.
     */
    public static File write(String... lines) throws IOException {
        File f = File.createTempFile("bralazo", ".log");
        f.deleteOnExit();
        Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes("UTF-8"));
        return f;
    }

    public static BralazoLog read(String... lines) throws IOException {
        return new BralazoLog(new TextLogFile(new LogFileName(write(lines))));
    }

    /** The model of the tab view's selected tab, through its private getActiveModel. */
    public static SequenceDiagramModel activeModel(SequenceDiagramTabView view) throws Exception {
        // getActiveModel is private, so it is looked up by name and made accessible before it is
        // invoked.
        Method active = SequenceDiagramTabView.class.getDeclaredMethod("getActiveModel");
        active.setAccessible(true);
        return (SequenceDiagramModel) active.invoke(view);
    }
}
