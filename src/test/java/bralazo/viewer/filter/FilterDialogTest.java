package bralazo.viewer.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;

public class FilterDialogTest {
    private Shell shell = new Shell(Display.getDefault());

    @After
    public void dispose() {
        shell.dispose();
    }

    /** Enter on a cell, then the new value and Enter in its editor. */
    static void edit(FilterDialog d, int table, int row, int col, String value) {
        d.cursors[table].setSelection(row, col);
        d.cursors[table].notifyListeners(SWT.DefaultSelection, new Event());
        Event enter = new Event();
        enter.character = SWT.CR;
        if (col == 0) {
            ((org.eclipse.swt.widgets.Combo) d.editors[table].getEditor()).setText(value);
            d.editors[table].getEditor().notifyListeners(SWT.KeyUp, enter);
        } else {
            ((org.eclipse.swt.widgets.Text) d.editors[table].getEditor()).setText(value);
            d.editors[table].getEditor().notifyListeners(SWT.KeyDown, enter);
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
        FilterDialog d = FilterDialog.open(shell, manager, () -> changes[0]++);

        assertArrayEquals(new String[] {"Global", "main"}, d.combo.getItems());
        assertEquals("Hide java.*", d.handlers[0].getTable().getItem(0).getText(0) + " "
            + d.handlers[0].getTable().getItem(0).getText(1));
        d.combo.select(1);
        d.combo.notifyListeners(SWT.Selection, new Event());
        Table methods = d.handlers[1].getTable();
        assertArrayEquals(new String[] {"Fold", "", "", "", "get*", "", "No"}, row(methods, 0));

        d.handlers[0].add();
        edit(d, 0, 0, 0, "Delete");
        edit(d, 0, 0, 1, "sample");
        assertEquals(3, changes[0]);
        assertEquals(1, tab.getObjectFilters().size());
        assertEquals(2, tab.getObjectFilters().get(0).getTypeIndex());
        assertEquals("sample", tab.getObjectFilters().get(0).getPackageCondition());
        assertEquals(1, manager.getGlobalFilterSet(0).getObjectFilters().size());

        d.handlers[1].add();
        edit(d, 1, 1, 5, "3-5");
        methods.setSelection(0);
        d.handlers[1].up();
        assertEquals(5, changes[0]);
        methods.setSelection(1);
        d.handlers[1].up();
        List<MethodFilter> saved = tab.getMethodFilters();
        assertEquals(6, changes[0]);
        assertEquals("3-5", saved.get(0).getTimestampCondition());
        assertEquals(MethodFilter.TYPE_SHOW, saved.get(0).getVisibleState());
        assertEquals("get*", saved.get(1).getMethodCondition());
        assertEquals(MethodFilter.TYPE_FOLD, saved.get(1).getVisibleState());

        manager.disposeFilter(tab);
        d.shell.notifyListeners(SWT.Activate, new Event());
        assertArrayEquals(new String[] {"Global"}, d.combo.getItems());
        assertEquals(1, d.handlers[0].getTable().getItemCount());
    }

    private static String[] row(Table table, int index) {
        String[] cells = new String[table.getColumnCount()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = table.getItem(index).getText(i);
        }
        return cells;
    }
}
