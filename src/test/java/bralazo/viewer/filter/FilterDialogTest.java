/*
 * Exercises FilterDialog through its widgets, not through its API, and shares the widget-finding
 * helpers with FilterTabViewTest. The helpers find controls by position: the dialog's child 0 is
 * the filter-set combo, and children 1 to 3 are the groups for objects, methods and unifications,
 * each holding its table at index 0 and its button row at index 1. edit() goes through the table's
 * TableCursor and commits the cell editor with Enter. The single test checks which sets the combo
 * offers, what the tables show, that each add, edit or move is written to the chosen set and
 * reported through the callback, and that the combo refreshes on activation.
 */
package bralazo.viewer.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class FilterDialogTest {
    private Shell shell = new Shell(Display.getDefault());

    @After
    public void dispose() {
        shell.dispose();
    }

    /** The table of the dialog's i-th group: objects, methods, unifications. */
    static Table table(Shell dialog, int i) {
        return (Table) ((Group) dialog.getChildren()[1 + i]).getChildren()[0];
    }

    /** Presses the button of that text beside the i-th table. */
    static void press(Shell dialog, int i, String text) {
        for (Control b : ((Composite) ((Group) dialog.getChildren()[1 + i]).getChildren()[1]).getChildren()) {
            if (((Button) b).getText().equals(text)) {
                b.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    /** Enter on a cell, then the new value and Enter in its editor. */
    static void edit(Shell dialog, int i, int row, int col, String value) {
        TableCursor cursor = null;
        for (Control c : table(dialog, i).getChildren()) {
            // Keeps the last TableCursor among the table's children; if there is none, the
            // setSelection below throws a NullPointerException.
            cursor = c instanceof TableCursor ? (TableCursor) c : cursor;
        }
        cursor.setSelection(row, col);
        // DefaultSelection on the cursor opens the cell editor, which the code then takes as the
        // cursor's first child.
        cursor.notifyListeners(SWT.DefaultSelection, new Event());
        Control editor = cursor.getChildren()[0];
        Event enter = new Event();
        enter.character = SWT.CR;
        // Column 0 is edited in a Combo that commits on KeyUp of Enter, and every other column in
        // a Text that commits on KeyDown.
        if (col == 0) {
            ((Combo) editor).setText(value);
            editor.notifyListeners(SWT.KeyUp, enter);
        } else {
            ((Text) editor).setText(value);
            editor.notifyListeners(SWT.KeyDown, enter);
        }
    }

    @Test
    public void tablesShowAndSaveTheChosenSet() {
        FilterManager manager = new FilterManager();
        ObjectFilter library = new ObjectFilter();
        library.setPackageCondition("java.*");
        library.setTypeIndex(1);
        manager.getGlobalFilterSet(0).addObjectFilter(library);
        FilterSet tab = new FilterSet();
        MethodFilter fold = new MethodFilter();
        fold.setMethodCondition("get*");
        fold.setTypeIndex(MethodFilter.TYPE_FOLD);
        tab.getMethodFilters().add(fold);
        manager.registerFilterSet(tab, "main");
        final int[] changes = {0};
        // The callback counts every change that the dialog saves.
        FilterDialog.open(shell, manager, () -> changes[0]++);
        Shell d = shell.getShells()[0];
        Combo combo = (Combo) d.getChildren()[0];

        assertArrayEquals(new String[] {"Global", "main"}, combo.getItems());
        // The global object filter was added with type index 1, which the table shows as "Hide".
        assertEquals("Hide java.*", table(d, 0).getItem(0).getText(0) + " " + table(d, 0).getItem(0).getText(1));
        combo.select(1);
        combo.notifyListeners(SWT.Selection, new Event());
        Table methods = table(d, 1);
        // The method row shows type "Fold", the "get*" method condition in column 4, and "No" in
        // the last column.
        assertArrayEquals(new String[] {"Fold", "", "", "", "get*", "", "No"}, row(methods, 0));

        press(d, 0, "Add");
        edit(d, 0, 0, 0, "Delete");
        edit(d, 0, 0, 1, "sample");
        // Three changes: the added row, its type and its package. Type index 2 is "Delete". The
        // global set still holds only its own filter.
        assertEquals(3, changes[0]);
        assertEquals(1, tab.getObjectFilters().size());
        assertEquals(2, tab.getObjectFilters().get(0).getTypeIndex());
        assertEquals("sample", tab.getObjectFilters().get(0).getPackageCondition());
        assertEquals(1, manager.getGlobalFilterSet(0).getObjectFilters().size());

        press(d, 1, "Add");
        // Row 1 is the new method filter, and column 5 holds its timestamp condition.
        edit(d, 1, 1, 5, "3-5");
        methods.setSelection(0);
        press(d, 1, "Up");
        // "Up" on the first row saves nothing, so the count stays at 5; moving row 1 up is the
        // sixth change and puts the new filter before the fold filter.
        assertEquals(5, changes[0]);
        methods.setSelection(1);
        press(d, 1, "Up");
        List<MethodFilter> saved = tab.getMethodFilters();
        assertEquals(6, changes[0]);
        assertEquals("3-5", saved.get(0).getTimestampCondition());
        assertEquals(MethodFilter.TYPE_SHOW, saved.get(0).getVisibleState());
        assertEquals("get*", saved.get(1).getMethodCondition());
        assertEquals(MethodFilter.TYPE_FOLD, saved.get(1).getVisibleState());

        // After the set is disposed, an Activate event makes the combo drop "main" and go back to
        // Global, whose table again shows its single filter.
        manager.disposeFilter(tab);
        d.notifyListeners(SWT.Activate, new Event());
        assertArrayEquals(new String[] {"Global"}, combo.getItems());
        assertEquals(1, table(d, 0).getItemCount());
    }

    private static String[] row(Table table, int index) {
        String[] cells = new String[table.getColumnCount()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = table.getItem(index).getText(i);
        }
        return cells;
    }
}
