/*
 * Builds one SWT window around a SequenceDiagramTabView, adds a menu bar whose items each forward
 * to a method of that view, opens every path given on the command line, then runs the event loop
 * until the window is disposed. The shell and view live in static fields because the menu
 * listeners and open share them; both are set before any listener can fire. Log loading goes
 * through open, which turns a read failure into an error box instead of ending the program.
 */
package bralazo;

import bralazo.log.LogFileName;
import bralazo.viewer.SequenceDiagramTabView;

import java.io.UncheckedIOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts the viewer: one window with the diagram tabs and the menus, then opens each log named on
 * the command line.
 */
public class Main {
	private static Shell shell;
	private static SequenceDiagramTabView view;

	public static void main(String[] args) {
		Display display = new Display();
		shell = new Shell(display);
		shell.setText("Bralazo");
		view = new SequenceDiagramTabView(shell);

		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		Menu file = menu(bar, "File");
		item(file, "Open a log file").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				// The first filter shows only .log files; the second lets the user pick any file.
				dialog.setFilterExtensions(new String[] { "*.log", "*" });
				String path = dialog.open();
				// The dialog returns null when the user cancels, so nothing is loaded.
				if (path != null) {
					open(path);
				}
			}
		});
		item(file, "Exit").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		item(menu(bar, "Search"), "Search...").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				view.openSearchDialog();
			}
		});
		item(menu(bar, "Filter"), "Filters...").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				view.openFilterDialog();
			}
		});
		Menu compaction = menu(bar, "Compaction");
		String[] rules = { "Simple loop", "Object difference loop", "Method missing loop", "Recursive call" };
		for (int i = 0; i < rules.length; i++) {
			// Rule numbers start at 1, so "Simple loop" passes 1 and "Recursive call" passes 4;
			// the final copy lets the listener capture it.
			final int rule = i + 1;
			item(compaction, rules[i]).addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					view.getCompactionProcess(rule).execute();
				}
			});
		}
		Menu sort = menu(bar, "View");
		String[] sorters = { "Sort by appearance", "Sort by class name", "Sort by namespace" };
		for (int i = 0; i < sorters.length; i++) {
			// Sort kinds start at 0, unlike the rules above: "Sort by namespace" passes 2.
			final int kind = i;
			item(sort, sorters[i]).addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					view.sortObjects(kind);
				}
			});
		}
		Menu dominance = menu(bar, "Dominance");
		item(dominance, "Dominance analysis").addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				view.getDominanceAnalysisCommand().execute();
			}
		});
		final MenuItem useFilter = new MenuItem(dominance, SWT.CHECK);
		useFilter.setText("Use dominance filter when loading");
		useFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT has already toggled the check item when this runs, so getSelection gives the
				// new state.
				view.setUseDominanceFilter(useFilter.getSelection());
			}
		});

		shell.setSize(1000, 700);
		shell.open();
		// Each command-line path loads in turn; one that fails shows its own error box and the
		// next one still loads.
		for (String path : args) {
			open(path);
		}
		// Closing the shell, as Exit does, disposes it and ends this loop; sleep waits while no
		// event is queued.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/** Opens a log; one that cannot be read is reported and the window stays. */
	private static void open(String path) {
		try {
			view.loadFile(new LogFileName(path));
		} catch (UncheckedIOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setText("Bralazo");
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	private static Menu menu(Menu bar, String text) {
		MenuItem header = new MenuItem(bar, SWT.CASCADE);
		header.setText(text);
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		header.setMenu(menu);
		return menu;
	}

	private static MenuItem item(Menu menu, String text) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		return item;
	}
}
