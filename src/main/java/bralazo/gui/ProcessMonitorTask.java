package bralazo.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Reads the output of a process (standard output and standard error) line by line, appends each
 * line to a text on the UI thread and tells the subclass when the process has ended. It is run on
 * a thread of its own.
 */
public abstract class ProcessMonitorTask implements Runnable {
	
	private Display display;
	private Text log;
	private Process process;
	private boolean finished = false;
	
	public ProcessMonitorTask(Display display, Text log, Process process) {
		this.display = display;
		this.log = log;
		this.process = process;
	}
	
	/**
	 * Standard error is read on a second thread; the task is finished when both streams ended.
	 */
	public void run() {
		Thread errorReader = new Thread(new Runnable() {
			public void run() {
				readLines(process.getErrorStream());
			}
		});
		errorReader.setDaemon(true);
		errorReader.start();
		readLines(process.getInputStream());
		try {
			errorReader.join();
		} catch (InterruptedException e) {
		}
		finish();
	}
	
	private void readLines(InputStream stream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lineRead(line);
			}
		} catch (IOException e) {
			// the stream is closed when the process is destroyed
		}
	}
	
	private synchronized void lineRead(final String line) {
		checkAsyncExec(new Runnable() {
			public void run() {
				if (!log.isDisposed()) {
					log.append(line + "\n");
				}
			}
		});
		onReadLine(line);
	}
	
	/**
	 * Marks the task finished and calls onFinished, only the first time.
	 */
	private void finish() {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
		}
		onFinished();
	}
	
	public synchronized boolean isFinished() {
		return finished;
	}
	
	/**
	 * Destroys the process and finishes the task at once.
	 */
	public void terminate() {
		process.destroy();
		finish();
	}
	
	/**
	 * Posts the runnable to the UI thread unless the display is disposed.
	 */
	protected void checkAsyncExec(Runnable runnable) {
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}
	
	/**
	 * Called on the reading thread for each output line.
	 */
	protected abstract void onReadLine(String line);
	
	/**
	 * Called once when the output has ended or the process was terminated.
	 */
	protected abstract void onFinished();
}
