/*
 * Loads a fixed log into a tab view, opens the search dialog and drives it through its widgets by
 * position, reading results from the selected tab's drawer and selection model through reflection.
 * It checks searches for objects, calls and returns in both directions, with and without regex,
 * and F3 and Shift+F3 repeats sent to the tab folder.
 */
package bralazo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bralazo.TestLogs;
import bralazo.log.LogFileName;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class SearchDialogTest {
	/** Main(1) calls Shop(2), which calls Stock(3) and Cart(4, ends by an exception); then Bank(5). */
	static final String[] LOG = { "@thread1=\"main\"", "@1 1 void sample/Main(1).run(){",
		"@1 2 void sample/Shop(2).order(String){", "@1 3 int sample/Stock(3).count(String){", "@1 }",
		"@1 4 boolean sample/Cart(4).add(String){", "@1 } java/io/IOException", "@1 }",
		"@1 5 void sample/Bank(5).pay(int){", "@1 }", "@1 }" };

	private Display display = Display.getDefault();
	private Shell shell = new Shell(display);
	private SequenceDiagramTabView view = new SequenceDiagramTabView(shell);
	private Control[] dialog;

	@After
	public void dispose() {
		while (display.readAndDispatch()) {
		}
		shell.dispose();
	}

	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The drawer of the selected tab. */
	public static SequenceDiagramDrawer drawer(SequenceDiagramTabView view) throws Exception {
		CTabFolder folder = (CTabFolder)field(view, "tabFolder");
		// The selected tab item stores its view under the data key
		// "BRALAZO_SEQUENCE_DIAGRAM_VIEW", and that view's private drawer field holds the drawer.
		return (SequenceDiagramDrawer)field(folder.getSelection().getData("BRALAZO_SEQUENCE_DIAGRAM_VIEW"), "drawer");
	}

	private String object() throws Exception {
		return drawer(view).getSelectedObject().getClassName();
	}

	private Set<Integer> rows() throws Exception {
		return ((SequenceSelectionModel)field(drawer(view), "selectionModel")).getSelectedSequenceIndex();
	}

	/** Fills the dialog as a user does and presses Forward or Backward. */
	private void find(String text, int kind, boolean regex, boolean forward) {
		((Text)dialog[0]).setText(text);
		((Combo)dialog[1]).select(kind);
		((Button)dialog[2]).setSelection(regex);
		// Index 3 is Forward and index 4 is Backward; in these tests kind 0 searches objects, 1
		// calls and 2 returns.
		dialog[forward ? 3 : 4].notifyListeners(SWT.Selection, new Event());
	}

	/** F3 on the tabs, Shift+F3 backward. */
	private void again(boolean forward) throws Exception {
		Event e = new Event();
		e.keyCode = SWT.F3;
		e.stateMask = forward ? 0 : SWT.SHIFT;
		((CTabFolder)field(view, "tabFolder")).notifyListeners(SWT.KeyDown, e);
	}

	@Test
	public void findsObjectsCallsAndReturnsBothWays() throws Exception {
		view.loadFile(new LogFileName(TestLogs.write(LOG)));
		// F3 before any search selects neither an object nor a row.
		again(true);
		assertNull(drawer(view).getSelectedObject());
		assertEquals(Collections.emptySet(), rows());

		view.openSearchDialog();
		// The dialog is the first child shell; its children 0 to 4 are the text, the kind combo,
		// the regex check, Forward and Backward.
		dialog = shell.getShells()[0].getChildren();
		// A first backward search starts at the last column.
		find("Bank", 0, false, false);
		assertEquals("Bank", object());
		// Backward from Bank, Cart has no "S", so Stock matches first; one more step backward
		// reaches Shop, and F3 returns to Stock.
		find("S", 0, false, false);
		assertEquals("Stock", object());
		again(false);
		assertEquals("Shop", object());
		again(true);
		assertEquals("Stock", object());
		// A search with no match leaves the current selection in place.
		find("Nothing", 0, false, true);
		assertEquals("Stock", object());
		// With regex on, "B.*" skips Cart and matches Bank.
		find("B.*", 0, true, true);
		assertEquals("Bank", object());

		// Rows are run 0, order 1, count 2, count's return 3, add 4, add's exception return 5,
		// order's return 6, pay 7, pay's return 8 and run's return 9.
		find("count", 1, false, true);
		assertEquals(Collections.singleton(2), rows());
		// Forward from row 2 the regex first matches pay at row 7, and Shift+F3 from there finds
		// order at row 1.
		find(".*(pay|order)\\(.*", 1, true, true);
		assertEquals(Collections.singleton(7), rows());
		again(false);
		assertEquals(Collections.singleton(1), rows());
		// A return selects its call.
		find("int", 2, false, true);
		// count's return at row 3 matches "int" but selects its call at row 2; the IOException
		// return at row 5 likewise selects add at row 4.
		assertEquals(Collections.singleton(2), rows());
		find("IOException", 2, false, true);
		assertEquals(Collections.singleton(4), rows());
		// The backward search for "void" leaves row 4 selected.
		find("void", 2, false, false);
		assertEquals(Collections.singleton(4), rows());
	}
}
