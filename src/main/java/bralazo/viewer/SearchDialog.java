/*
 * Runs a modeless search window whose Forward and Backward buttons store the entered text, the
 * kind index and the regex flag, then hand them to the search listener. The shell is built once
 * and hidden instead of disposed on close, so later opens show the same widgets and entries.
 * search can also be called directly to repeat the stored search; it does nothing until non-empty
 * text has been stored.
 */
package bralazo.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A non-modal dialog that searches objects, calls or returns. The last search is kept, so
 * search(forward) repeats it in either direction.
 */
public class SearchDialog {
	/**
	 * The combo indices 0 and 1 map to the first two cases in search, and index 2 to the default.
	 */
	private static final String[] KINDS = { "Object", "Call", "Return" };

	private final Shell parent;
	private Shell shell;
	private SearchListener listener;
	private String lastText = "";
	private int lastKind;
	private boolean lastRegex;

	public SearchDialog(Shell parent) {
		this.parent = parent;
	}

	public void setSearchListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the dialog.
	 */
	public void open() {
		// Built on first use and only hidden when closed, so it keeps its entries.
		if (shell == null || shell.isDisposed()) {
			// A disposed shell is rebuilt, with empty entries.
			create();
		}
		shell.open();
	}

	private void create() {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.MODELESS);
		shell.setText("Search");
		shell.setLayout(new GridLayout(2, true));
		final Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Combo kind = new Combo(shell, SWT.READ_ONLY);
		kind.setItems(KINDS);
		kind.select(0);
		final Button regex = new Button(shell, SWT.CHECK);
		regex.setText("Regular expression");
		final Button forward = new Button(shell, SWT.PUSH);
		forward.setText("Forward");
		forward.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button backward = new Button(shell, SWT.PUSH);
		backward.setText("Backward");
		backward.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Enter in the text field presses Forward.
		shell.setDefaultButton(forward);

		SelectionAdapter go = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lastText = text.getText();
				lastKind = kind.getSelectionIndex();
				lastRegex = regex.getSelection();
				// One adapter serves both buttons; the source widget picks the direction.
				search(e.widget == forward);
			}
		};
		forward.addSelectionListener(go);
		backward.addSelectionListener(go);

		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Cancelling the close keeps the shell and its widget values alive for the next
				// open.
				e.doit = false;
				shell.setVisible(false);
			}
		});
		shell.pack();
	}

	/**
	 * Repeats the last search in the given direction; nothing happens while no text was entered.
	 */
	public void search(boolean forward) {
		// Also covers a call before any button press, since lastText starts empty.
		if (lastText.length() == 0) {
			return;
		}
		switch (lastKind) {
		case 0:
			listener.searchObject(lastText, lastRegex, forward);
			break;
		case 1:
			listener.searchCall(lastText, lastRegex, forward);
			break;
		// Index 2, Return, and any other index land here.
		default:
			listener.searchReturn(lastText, lastRegex, forward);
		}
	}
}
