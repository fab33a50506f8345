/*
 * Shows an SWT dialog where the user picks a log file and edits from/to/step ranges for four phase
 * detection parameters, then runs the configured detection script on that file as an external
 * process. The constructor seeds the file name and table rows from BralazoProperty.
 * constructWindow builds the widgets, and the Execute button turns the table into command-line
 * flags and hands the started process to a PhaseDetectionTask on its own thread. A single static
 * currentTask is shared by every window of this class; while it runs, pressing Execute or closing
 * the window asks to terminate it instead. When the process ends, the button reverts and the
 * optional listener is told whether a line starting with "finished." was seen.
 */
package bralazo.logmanager;

import bralazo.gui.ProcessMonitorTask;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PhaseDetectionLauncherWindow {
	
	private static final String CAPTION_EXECUTE = "Execute!";
	private static final String CAPTION_CANCEL = "CANCEL";

	/**
	 * Runs the window standalone in its own event loop with no listener, so a finished run only
	 * resets the button.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		
		PhaseDetectionLauncherWindow window = new PhaseDetectionLauncherWindow(display);
		window.constructWindow(shell, null);
		
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	private String filename;
	private String[][] parameters;
	
	public PhaseDetectionLauncherWindow(Display display) {
		this();
	}
	
	/**
	 * Row i of parameters is {caption, from, to, step} from getPhaseDetectionParam(i), so it lines
	 * up with row i of options and the four table columns; with defaults, row 0 is {"Cache
	 * Size","50","200","50"}.
	 */
	public PhaseDetectionLauncherWindow() {
		filename = BralazoProperty.getInstance().getLogDir() + File.separator + BralazoProperty.getInstance().getDefaultLogFilename(); 
		parameters = new String[options.length][]; 
		for (int i = 0; i < options.length; i++) {
			parameters[i] = BralazoProperty.getInstance().getPhaseDetectionParam(i);
		}
		
	}
	
	/**
	 * Open new dialog shell for selecting parameters.  
	 * This method is asynchronous. 
	 * @param parent Parent Shell
	 * @param listener Listener for handling the finish of phase detection.  
	 */
	public void	open(Shell parent, final PhaseDetectionListener listener) {
		// Unlike main, this runs no event loop: it returns as soon as the modal shell is shown,
		// and the outcome arrives later through the listener.
		final Shell window = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.MAX | SWT.RESIZE | SWT.BORDER);
		
		constructWindow(window, listener);
		// The window takes the parent's width and its own preferred height plus 100 pixels,
		// replacing the 640x400 size that constructWindow set.
		Point p = window.computeSize(-1, -1);
		window.setSize(parent.getSize().x, p.y + 100);
		window.open();
	}
	
	private void constructWindow(final Shell shell, final PhaseDetectionListener listener) {
		
		shell.setText("Phase Detection");
		shell.setLayout(new GridLayout(1, false));
		
		Composite composite1 = new Composite(shell, SWT.NONE);
		GridData dataComposite = new GridData();
		dataComposite.grabExcessHorizontalSpace = true;
		dataComposite.horizontalAlignment = SWT.FILL;
		composite1.setLayoutData(dataComposite);
		
		final Text logFileText = new Text(composite1, SWT.BORDER | SWT.SINGLE);
		logFileText.setText(filename);

		final Button browseBtn = new Button(composite1, SWT.PUSH);
		browseBtn.setText("...");
		browseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				// The dialog starts at whatever the text field holds, made absolute; cancelling
				// returns null and leaves the field unchanged.
				File f = new File(logFileText.getText());
				dialog.setFileName(f.getAbsolutePath());
				dialog.setFilterExtensions(new String[] {"*.log", "*"});
				String filename = dialog.open();
				if (filename != null) {
					logFileText.setText(filename);
				}
			}
		});
		
		final Button execButton = new Button(composite1, SWT.PUSH);
		execButton.setText(CAPTION_EXECUTE);
		
		// Attachments chain from right to left: Execute is pinned to the right edge, the browse
		// button sits just left of it, and the text stretches from the left edge up to the browse
		// button.
		composite1.setLayout(new FormLayout());
		FormData formForText = new FormData();
		formForText.top = new FormAttachment(0,0);
		formForText.left = new FormAttachment(0,0);
		formForText.right = new FormAttachment(browseBtn,0);
		logFileText.setLayoutData(formForText);
		FormData formForBrowse = new FormData();
		formForBrowse.top = new FormAttachment(0,0);
		formForBrowse.right = new FormAttachment(execButton,0);
		browseBtn.setLayoutData(formForBrowse);
		FormData formForExec = new FormData();
		formForExec.top = new FormAttachment(0,0);
		formForExec.right = new FormAttachment(100,0);
		execButton.setLayoutData(formForExec);
		
		final ParameterTable table = new ParameterTable(shell, execButton);
		final Table parameterTable = table.getTableWidget();
		GridData tableData = new GridData();
		tableData.horizontalAlignment = GridData.FILL;
		tableData.verticalAlignment = GridData.FILL;
		parameterTable.setLayoutData(tableData);
		
		final Text execLogText = new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		GridData data = new GridData();
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		execLogText.setLayoutData(data);
		
		execButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new run starts only when none is active; while one runs, the same button reads
				// CANCEL and asks to terminate. A null return (temp directory kept or file
				// unreadable) leaves currentTask null, so the next click tries again.
				if (currentTask == null || currentTask.isFinished()) {
					currentTask = executePhaseDetection(shell, listener, logFileText.getText(), parameterTable, execLogText, execButton);
				}
				else {
					askTerminate(shell);
				}
			}
		});
		
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Table contents are copied back into filename and parameters only when no run is
				// active, so reopening a window through this same instance shows the last edits.
				// If the user agrees to terminate a running task, the window closes without saving
				// them.
				if (currentTask == null || currentTask.isFinished() == true) {
					filename = logFileText.getText();
					parameters = new String[options.length][];
					for (int row = 0; row < options.length; row++) {
						parameters[row] = new String[parameterTable.getColumnCount()];
						for (int col = 0; col < parameterTable.getColumnCount(); col++) {
							parameters[row][col] = parameterTable.getItem(row).getText(col);
						}
					}
					e.doit = true;
				}
				else {
					// task is still running; ask if we can terminate it
					e.doit = askTerminate(shell);
				}
			}
		});
		
		shell.pack();
		shell.setSize(640, 400);
	}
	
	private static boolean askTerminate(Shell shell) {
		// task is still executing; ask if we can terminate it
		MessageBox box = new MessageBox(shell, SWT.OK | SWT.CANCEL);
		box.setText("Phase detection process is still running");
		box.setMessage("Are you sure to terminate the phase detection process?");
		// OK terminates the shared currentTask and returns true, which lets a pending close go
		// ahead; from the Execute button, it just stops the run.
		if (box.open() == SWT.OK) {
			currentTask.terminate();
			return true;
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * Static, so one running task is seen by every window of this class, and a second window
	 * cannot start a parallel run.
	 */
	private static PhaseDetectionTask currentTask = null;
	
	/**
	 * Column 0 is the caption; columns 1 to 3 are the flags for the from, to and step table
	 * columns. The cell at row r, column c is passed as options[r][c] followed by its text.
	 */
	private static final String[][] options = new String[][] {
		{"Cache Size", "-c", "-C", "-d"},
		{"Window Size", "-w", "-W", "-v"},
		{"Threshold", "-t", "-T", "-u"},
		{"Scope Size", "-s", "-S", "-r"},
	};
	
	/**
	 * Depth-first: files and subdirectories are removed before the directory itself, since a
	 * directory must be empty to be deleted.
	 */
	private static void deleteDirRecursive(File dir) {
		File[] entries = dir.listFiles();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDirectory()) {
				deleteDirRecursive(entries[i]);
			}
			else {
				entries[i].delete();
			}
		}
		dir.delete();
	}
	
	private static PhaseDetectionTask executePhaseDetection(Shell shell, PhaseDetectionListener listener, String logfile, Table parameters, Text execLog, Button execButton) {
		// Intermediate data goes into <logfile>.tmp. An existing directory is wiped after
		// confirmation; on Cancel, no process starts and null is returned.
		File dir = new File(logfile + ".tmp");
		if (dir.exists()) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.CANCEL);
			box.setText("A temporary directory already exists");
			box.setMessage("Phase detection process is using a directory '" + dir.getAbsolutePath() + "' to store intermediate data." +
					"  Are you sure to delete the contents of the directory?");
			if (box.open() == SWT.OK) {
				// delete the directory contents
				deleteDirRecursive(dir);
			}
			else {
				// don't invoke the process
				return null;
			}
		}
		try {
			File f = new File(logfile);
			if (f.canRead()) {
				File scriptDir = new File(BralazoProperty.getInstance().getScriptDir());
				File script = new File(scriptDir, 
						BralazoProperty.getInstance().getPhaseDetectionScriptName());
				CommandBuilder cmd = new CommandBuilder();
				cmd.append(BralazoProperty.getInstance().getScriptCommand());
				cmd.append(script.getAbsolutePath());
				// Column 0 is skipped since it only holds the caption. With defaults the arguments
				// are: perl <scriptDir>/log2phasecvs.pl -c 50 -C 200 -d 50 -w 50 -W 300 -v 50 -t
				// 0.1 -T 0.1 -u 0.1 -s 700 -S 700 -r 100 -b <scriptDir> <logfile>.
				for (int row = 0; row < parameters.getItemCount(); row++) {
					TableItem item = parameters.getItem(row);
					for (int col = 1; col < parameters.getColumnCount(); col++) {
						cmd.append(options[row][col]);
						cmd.append(item.getText(col));
					}
				}
				cmd.append("-b");
				cmd.append(scriptDir.getAbsolutePath());
				cmd.append(f.getAbsolutePath());
				// The joined string is only echoed into the log; the process itself is started
				// from the argument array.
				String command = cmd.toString();
				
				execLog.append("Execute: ");
				execLog.append(command);
				execLog.append("\n");

				// Switched before exec; the IOException handler restores the Execute caption if
				// the launch fails.
				execButton.setText(CAPTION_CANCEL);
				
				// Each argument is passed as it is, so a path may hold spaces.
				Process process = Runtime.getRuntime().exec(cmd.toArray());
				PhaseDetectionTask task = new PhaseDetectionTask(shell, process, f, execLog, execButton);
				if (listener != null) {
					task.setPhaseDetectionListener(listener);
				}
				// The task follows the process on its own thread so the UI thread keeps
				// dispatching events; the returned task becomes currentTask.
				Thread thread = new Thread(task);
				thread.start();
				return task;
			}
			else {
				execLog.append("File is not readable: " + f.getAbsolutePath() + "\n");
				return null;
			}
		} catch (IOException e) {
			execLog.append("Failed.");
			execButton.setText(CAPTION_EXECUTE);
			return null;
		}
	}
	
	/**
	 * Inner rather than static, so it reads the outer parameters rows when filling the table.
	 */
	private class ParameterTable {
		
		private Shell shell;
		private Button execButton;
		
		private Table table;
		private TableCursor cursor;
		private ControlEditor editor;
		private boolean measuring = false;
		
		public ParameterTable(Shell shell, Button execButton) {
			this.shell = shell;
			this.execButton = execButton;
			
			createTableWidget();
		}
		
		public Table getTableWidget() {
			return table;
		}
		
		private void createTableWidget() {
			table = new Table(shell, SWT.BORDER | SWT.HIDE_SELECTION);
			
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			
			// height of the table should be adjusted when window size changed
		    table.addListener(SWT.MeasureItem, new Listener() {
		      // Rows are twice the font height. Each measure also recomputes the table's preferred
		      // height; when that differs from the current height, the table is resized and the
		      // shell relaid out. The measuring flag stops the nested MeasureItem events this
		      // triggers from recursing.
		      public void handleEvent(Event event) {
		        event.height = event.gc.getFontMetrics().getHeight() * 2;
		        // GTK measures the rows again inside computeSize; those nested calls only set the height.
		        if (measuring) {
		          return;
		        }
		        measuring = true;
		        int height = table.computeSize(-1, -1).y;
		        Point currentSize = table.getSize();
		        if (height != currentSize.y) {
		          table.setSize(currentSize.x, height);
		          shell.layout();
		          //update table's layout and  back to text  control
		          cursor.setSelection(0, 1);
		        }
		        measuring = false;
		      }
		    });
		    
		    cursor = new TableCursor(table, SWT.NONE);
			// The editor fills the cell under the cursor; openTextForTableEdit places a Text into
			// it.
			editor = new ControlEditor(cursor);
			editor.grabHorizontal = true;
			editor.grabVertical = true;
			
			// Mouse click shows an editor
			cursor.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// Column 0 holds captions, so only the from, to and step cells can be edited.
					if (cursor.getColumn() != 0) {
						openTextForTableEdit();
					}
				}
			});
			
			// Tab moves the focus to the execute button
			cursor.addTraverseListener(new TraverseListener() {
				public void keyTraversed(TraverseEvent e) {
					if (e.keyCode == SWT.TAB) {
						e.doit = false;
						execButton.setFocus();
					}
				}
			});
			
			// Return key pushes default button by SWT Specification
			cursor.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// Keeps the table's row selection on the cursor's row.
					table.setSelection(new TableItem[] {cursor.getRow()});
				}
				public void widgetDefaultSelected(SelectionEvent event) {
					if (cursor.getColumn() != 0) {
						openTextForTableEdit();
					}
				}
			});
			
			// Table Column Header
			TableColumn col1 = new TableColumn(table, SWT.LEFT);
			col1.setText("Parameter");
			col1.setWidth(100);
			TableColumn col2 = new TableColumn(table, SWT.RIGHT);
			col2.setText("from");
			col2.setWidth(60);
			TableColumn col3 = new TableColumn(table, SWT.RIGHT);
			col3.setText("to");
			col3.setWidth(60);
			TableColumn col4 = new TableColumn(table, SWT.RIGHT);
			col4.setText("step");
			col4.setWidth(60);
			
			// Each row's four strings fill the four columns in order, caption first.
			for (int i = 0; i < options.length; i++) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(parameters[i]);
			}
			
			
		}
		
		private void openTextForTableEdit() {
			// The Text lives inside the cursor and starts with the current cell text; each key and
			// focus path below either commits or discards the edit and disposes the Text.
			final Text text = new Text(cursor, SWT.NONE);
			text.setText(cursor.getRow().getText(cursor.getColumn()));
			text.setFocus();
			
			// Tab stores the cell contents and moves to the next cell, Shift-Tab to the previous one
			text.addTraverseListener(new TraverseListener() {
				public void keyTraversed(TraverseEvent e) {
					
					if (e.keyCode == SWT.TAB) {
						// The cell is committed and the Text disposed before moving, so each step
						// opens a fresh editor on the new cell.
						cursor.getRow().setText(cursor.getColumn(), text.getText());
						text.dispose();
						e.doit = false;
						
						// Tab at row 0, column 3 moves to row 1, column 1, skipping the caption
						// column. Tab on the last cell of the last row leaves the table for
						// Execute. Shift-Tab mirrors this, wrapping to the last column of the
						// previous row.
						int col = cursor.getColumn();
						int row = table.indexOf(cursor.getRow());
						
						// check REVERSE
						if ((e.stateMask & SWT.SHIFT) == 0) {
							if (col < table.getColumnCount()-1) {
								// move cursor to the right
								cursor.setSelection(row, cursor.getColumn()+1);
								openTextForTableEdit();
							}
							else if (row < table.getItemCount()-1) {
								// move cursor to the next line
								cursor.setSelection(row+1, 1);
								openTextForTableEdit();
							}
							else {
								// don't need to move anything; exit the table
								execButton.setFocus();
							}
						}
						else {
							if (col > 1) {
								// move cursor to the left
								cursor.setSelection(row, cursor.getColumn()-1);
								openTextForTableEdit();
							}
							else if (row > 0) {
								// move cursor to the prev line
								cursor.setSelection(row-1, table.getColumnCount()-1);
								openTextForTableEdit();
							}
							else {
								execButton.setFocus();
							}
						}
					}
				}
			});
			
			// Enter stores the cell contents, Escape discards them
			text.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent event) {
					switch (event.keyCode) {
					case SWT.CR:
						cursor.getRow().setText(cursor.getColumn(), text.getText());
						text.dispose();
						break;
					case SWT.ESC:
						text.dispose();
					}
				}
			});
			// Clicking elsewhere also commits the edit.
			text.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					cursor.getRow().setText(cursor.getColumn(), text.getText());
					text.dispose();
				}
			});
			
			editor.setEditor(text);
		}
	}
	
	/**
	 * Carries what the finish handler needs. success starts false and is set only by onReadLine.
	 */
	static class PhaseDetectionTask extends ProcessMonitorTask {
		
		Shell shell;
		PhaseDetectionListener listener;
		File targetFile;
		Button execButton;
		boolean success;
		
		public PhaseDetectionTask(Shell shell, Process process, File targetFile, Text execLog, Button execButton) {
			super(shell.getDisplay(), execLog, process);
			this.shell = shell;
			this.targetFile = targetFile;
			this.execButton = execButton;
			listener = null;
			success = false;
		}
		
		public void setPhaseDetectionListener(PhaseDetectionListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected void onReadLine(String line) {
			// A line starting with "finished." is taken as the sign of a successful run; without
			// one, the listener receives false.
			if (line.startsWith("finished.")) {
				success = true;
			}
		}
		@Override
		protected void onFinished() {
			// Widget work is wrapped in a Runnable passed to checkAsyncExec. The disposed check
			// covers a window closed before the process ended.
			checkAsyncExec(new Runnable() {
				public void run() {
					if (!execButton.isDisposed()) {
						execButton.setText(CAPTION_EXECUTE);
					}
					if (listener != null) {
						// The listener gets the shell, the success flag and the absolute path of
						// the log file that was analysed.
						listener.onFinished(shell, success, targetFile.getAbsolutePath());
					}
				}
			});
		}
	}
}
