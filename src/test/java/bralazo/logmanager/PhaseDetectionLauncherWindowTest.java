/*
 * Opens the phase detection launcher inside a test shell and drives it through its child widgets
 * by position: the log path text, the execute button, the table and the output text. Settings are
 * written to bralazo.properties in the working directory, and BralazoProperty's cached instance is
 * cleared so they take effect. The run tests copy the sample log into a temporary folder, point
 * the script directory at "stubs", and pump the SWT event loop until the listener records a
 * result. The cancel test answers a question dialog with posted mouse events and looks for the
 * script among the live processes.
 */
package bralazo.logmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class PhaseDetectionLauncherWindowTest {
	private static final File SETTINGS = new File("bralazo.properties");

	private Display display = Display.getDefault();
	private Shell shell = new Shell(display);
	private final List<Object> finished = new ArrayList<Object>();
	private Control[] window;

	@After
	public void tearDown() throws Exception {
		shell.dispose();
		SETTINGS.delete();
		settings(null);
	}

	/** Writes bralazo.properties in the working directory (none for null); it is read anew. */
	private static void settings(String text) throws Exception {
		if (text != null) {
			Files.write(SETTINGS.toPath(), text.getBytes("UTF-8"));
		}
		// Setting the private static field to null drops the cached settings, so the next lookup
		// reads the file again.
		Field instance = BralazoProperty.class.getDeclaredField("theInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void open() {
		shell.setBounds(0, 0, 640, 400);
		new PhaseDetectionLauncherWindow(display).open(shell, new PhaseDetectionListener() {
			public void onFinished(Shell shell, boolean success, String logfile) {
				// The listener stores success first and the log path second, so a non-empty list
				// means the run has ended.
				finished.add(success);
				finished.add(logfile);
			}
		});
		// The launcher is the first child shell. Child 0 is a composite holding the path text at
		// index 0 and the execute button at index 2, child 1 is the table, and child 2 is the
		// output text.
		window = shell.getShells()[0].getChildren();
	}

	private Text logText() {
		return (Text) ((Composite) window[0]).getChildren()[0];
	}

	private void pressExecute() {
		((Composite) window[0]).getChildren()[2].notifyListeners(SWT.Selection, new Event());
	}

	private String output() {
		return ((Text) window[2]).getText();
	}

	/**
	 * A copy of the example log in a folder of its own, whose name holds a space, with the script
	 * found through the settings.
	 */
	private File startRun() throws Exception {
		settings("bralazo.script.dir=" + new File("stubs").getAbsolutePath() + "\n");
		File log = new File(Files.createTempDirectory("bralazo ").toFile(), "sample.log");
		Files.copy(Paths.get("samples/sample.log"), log.toPath());
		open();
		logText().setText(log.getPath());
		return log;
	}

	private void pumpUntilFinished() throws Exception {
		// Waits up to 20 seconds, sleeping 10 ms whenever no event is pending so that the loop
		// does not spin.
		for (long end = System.currentTimeMillis() + 20000; finished.isEmpty() && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	@Test
	public void launcherReportsUnreadableLog() {
		open();
		logText().setText("/nonexistent/x.log");
		pressExecute();
		// The message names the rejected path and ends with a newline.
		assertEquals("File is not readable: /nonexistent/x.log\n", output());
	}

	@Test
	public void settingsFileReachesTheLauncher() throws Exception {
		settings("bralazo.log.dir=/data/logs\nbralazo.log.default=app.log\n");
		open();
		// With a log directory and a default name configured, the path text joins the two with the
		// platform separator.
		assertEquals("/data/logs" + File.separator + "app.log", logText().getText());
		shell.getShells()[0].dispose();
		SETTINGS.delete();
		settings(null);
		open();
		// Once the settings file is removed and the cache cleared, the default becomes test.log in
		// the working directory.
		assertEquals(new File("test.log").getAbsolutePath(), logText().getText());
	}

	@Test
	public void executeRunsTheScriptAndReportsSuccess() throws Exception {
		File log = startRun();
		pressExecute();
		pumpUntilFinished();
		while (display.readAndDispatch()) {
		}
		assertEquals(true, finished.get(0));
		assertEquals(log.getAbsolutePath(), finished.get(1));
		assertTrue(output().endsWith("finished.\n"));
		// The run leaves at least one file in a folder named after the log path plus ".tmp".
		assertTrue(new File(log.getPath() + ".tmp").list().length > 0);
	}

	/**
	 * Pressing the button again while the script runs asks first; the test answers OK with a click
	 * on the right half of the question's button row, which GTK centres on the launcher.
	 */
	@Test
	public void cancelEndsTheScriptAndReportsFailure() throws Exception {
		final File log = startRun();
		((Table) window[1]).getItem(0).setText(2, "100000000");
		pressExecute();
		// Waits up to five seconds for "phases" to appear in the output, which the test takes as
		// the script having started.
		for (long end = System.currentTimeMillis() + 5000; !output().contains("phases") && System.currentTimeMillis() < end;) {
			display.readAndDispatch();
		}
		assertTrue(scriptRuns(log));
		final Rectangle bounds = shell.getShells()[0].getBounds();
		// The click is scheduled 500 ms ahead because the second press blocks inside the question
		// dialog; the timer fires on the UI thread while that dialog's loop runs, and the click
		// lands 100 px right of and 24 px below the launcher's centre.
		display.timerExec(500, new Runnable() {
			public void run() {
				click(bounds.x + bounds.width / 2 + 100, bounds.y + bounds.height / 2 + 24);
			}
		});
		pressExecute();
		pumpUntilFinished();
		assertEquals(false, finished.get(0));
		// The process can outlive the failure report, so the check is polled for up to five
		// seconds before the final assertion.
		for (long end = System.currentTimeMillis() + 5000; scriptRuns(log) && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertFalse(scriptRuns(log));
	}

	private void click(int x, int y) {
		Event move = new Event();
		move.type = SWT.MouseMove;
		move.x = x;
		move.y = y;
		display.post(move);
		// display.post injects events at the OS level: the move places the pointer at x and y, and
		// the down and up pair with button 1 clicks there.
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.type = type;
			e.button = 1;
			display.post(e);
		}
	}

	private static boolean scriptRuns(File log) {
		// A process counts as the script when its command line contains the log's absolute path;
		// orElse("") covers processes whose command line is not available.
		for (ProcessHandle p : ProcessHandle.allProcesses().toArray(ProcessHandle[]::new)) {
			if (p.isAlive() && p.info().commandLine().orElse("").contains(log.getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}
}
