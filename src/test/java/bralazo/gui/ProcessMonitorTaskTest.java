package bralazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralazo.logmanager.PhaseDetectionLauncherWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class ProcessMonitorTaskTest {

	private Display display = Display.getDefault();
	private Shell shell = new Shell(display);
	private Text text = new Text(shell, SWT.MULTI);

	private class Task extends ProcessMonitorTask {
		Process process;
		Thread thread;
		List<String> lines = new ArrayList<String>();
		int finishedCount;

		Task(String... command) throws Exception {
			this(new ProcessBuilder(command).start());
		}
		private Task(Process process) {
			super(display, text, process);
			this.process = process;
			thread = new Thread(this);
			thread.start();
		}
		protected void onReadLine(String line) {
			lines.add(line);
		}
		protected void onFinished() {
			finishedCount++;
			checkAsyncExec(() -> text.append("end\n"));
		}
		void pump() throws Exception {
			while (!isFinished() || thread.isAlive()) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			while (display.readAndDispatch()) {
			}
		}
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void streamsBothOutputsThenFinishesOnce() throws Exception {
		Task task = new Task("sh", "-c", "echo a; sleep 0.2; echo b 1>&2; sleep 0.2; echo finished.");
		task.pump();
		assertEquals(Arrays.asList("a", "b", "finished."), task.lines);
		assertEquals("a\nb\nfinished.\nend\n", text.getText());
		task.terminate();
		assertEquals(1, task.finishedCount);
	}

	@Test
	public void terminateEndsRunningProcess() throws Exception {
		Task task = new Task("sleep", "30");
		task.terminate();
		assertTrue(task.isFinished());
		assertTrue(task.process.waitFor(5, TimeUnit.SECONDS));
		task.pump();
		assertEquals(1, task.finishedCount);
		assertEquals("end\n", text.getText());
	}

	@Test
	public void launcherReportsUnreadableLog() {
		new PhaseDetectionLauncherWindow().open(shell, null);
		Control[] window = shell.getShells()[0].getChildren();
		Control[] row = ((Composite) window[0]).getChildren();
		((Text) row[0]).setText("/nonexistent/x.log");
		row[2].notifyListeners(SWT.Selection, null);
		assertEquals("File is not readable: /nonexistent/x.log\n", ((Text) window[2]).getText());
	}
}
