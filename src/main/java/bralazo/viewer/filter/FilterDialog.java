/*
 * Builds one table for each filter kind, each run by a FilterTableEditHandler, plus a combo that
 * picks which filter set is edited. Picking a set in the combo loads that set's object, method and
 * unification lists into the three handlers. Each handler reports an edit through its own change
 * listener, which writes that table back into the selected set and then tells the caller's
 * listener. The list of sets is rebuilt whenever the shell is activated, and the selection stays
 * on the same set while it is still registered.
 */
package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Edits the object, method and unification filters of the global filter set or of one tab's set.
 * Every change is saved into the chosen set at once and then told to the listener.
 */
public class FilterDialog {
    /**
     * Shown as the first combo entry, matching the global set at index 0 of sets.
     */
    private static final String GLOBAL_NAME = "Global";

    private final FilterManager manager;
    private final FilterChangeListener listener;
    private final Shell shell;
    private final Combo combo;
    /** The sets offered by the combo, in its order: the global set, then the registered ones. */
    private List<FilterSet> sets = new ArrayList<FilterSet>();
    /**
     * Index 0 edits object filters, 1 method filters and 2 unification filters; changeListener and
     * loadTables use the same indexes.
     */
    private final FilterTableEditHandler[] handlers;

    /**
     * Opens the dialog and returns at once: it is not modal and the caller's event loop drives it.
     */
    public static void open(Shell parent, FilterManager manager, FilterChangeListener listener) {
        new FilterDialog(parent, manager, listener).shell.open();
    }

    private FilterDialog(Shell parent, FilterManager manager, FilterChangeListener listener) {
        this.manager = manager;
        this.listener = listener;
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("Filters");
        shell.setLayout(new GridLayout(1, false));
        combo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                loadTables();
            }
        });
        // changeListener runs before this array is assigned, which works because the listener
        // reads handlers[table] only when a change fires; the array must be filled before
        // createTable, which reads it.
        handlers = new FilterTableEditHandler[] {
            new ObjectHandler(changeListener(0)),
            new MethodHandler(changeListener(1)),
            new UnificationHandler(changeListener(2)),
        };
        String[] titles = {"Object filters", "Method filters", "Unification filters"};
        for (int i = 0; i < handlers.length; i++) {
            createTable(i, titles[i]);
        }
        // Tabs opened or closed meanwhile show up when the dialog is activated again.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent e) {
                refreshSets();
            }
        });
        // On this first call sets is empty, so current is null, indexOf gives -1 and the global
        // set at index 0 is chosen; it differs from null, so the tables are filled before the
        // shell opens.
        refreshSets();
        shell.setSize(800, 600);
    }

    private FilterChangeListener changeListener(final int table) {
        return new FilterChangeListener() {
            @Override
            public void changed() {
                // Rebuilds only this table's kind of list in the selected set; the other two lists
                // stay as they are.
                handlers[table].saveFilters(getFilterSet());
                listener.changed();
            }
        };
    }

    private FilterSet getFilterSet() {
        return sets.get(combo.getSelectionIndex());
    }

    private void refreshSets() {
        // Taken before sets is replaced, so the same set can be found again in the new list.
        FilterSet current = sets.isEmpty() ? null : getFilterSet();
        sets = new ArrayList<FilterSet>();
        sets.add(manager.getGlobalFilterSet(0));
        // keySet and values of the manager's LinkedHashMap iterate in the same order, so each
        // combo name lines up with its set.
        sets.addAll(manager.getFilterSets().keySet());
        List<String> names = new ArrayList<String>();
        names.add(GLOBAL_NAME);
        names.addAll(manager.getFilterSets().values());
        combo.setItems(names.toArray(new String[0]));
        // If the selected tab's set was disposed, indexOf gives -1 and the selection falls back to
        // the global set at 0; if an earlier tab closed, the set moves, say from index 3 to 2, and
        // is still selected.
        int idx = Math.max(0, sets.indexOf(current));
        combo.select(idx);
        // A reference comparison: while the same set stays selected its tables already show it, so
        // activation does not reload them.
        if (sets.get(idx) != current) {
            loadTables();
        }
    }

    private void loadTables() {
        FilterSet set = getFilterSet();
        handlers[0].setFilters(set.getObjectFilters());
        handlers[1].setFilters(set.getMethodFilters());
        handlers[2].setFilters(set.getUnificationFilters());
    }

    private void createTable(int i, String title) {
        final FilterTableEditHandler handler = handlers[i];
        Group group = new Group(shell, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final Table table = new Table(group, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Each table's columns come from its handler, 110 px wide each.
        for (int c = 0; c < handler.getColumnCount(); c++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(handler.getColumnHead(c));
            column.setWidth(110);
        }
        final TableCursor cursor = new TableCursor(table, SWT.NONE);
        // The edit control is placed over the cursor's cell and stretched to fill it.
        final ControlEditor editor = new ControlEditor(cursor);
        editor.grabHorizontal = true;
        editor.grabVertical = true;
        // A focused cursor released after the table's items hands the focus to a table without
        // items, which throws (SWT on GTK, when the main window closes); so it goes first.
        table.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                cursor.dispose();
            }
        });
        handler.setTable(table);
        handler.setCursor(cursor);
        cursor.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // remove, up and down work on the table's selection, so it follows the cursor.
                table.setSelection(cursor.getRow());
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Enter on the cursor opens the cell's editor, as a mouse click does below.
                handler.edit(editor, cursor);
            }
        });
        cursor.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                handler.edit(editor, cursor);
            }
        });

        Composite buttons = new Composite(group, SWT.NONE);
        buttons.setLayout(new FillLayout(SWT.VERTICAL));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // Each button calls the handler's method of its name.
        SelectionAdapter action = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Dispatches on the button label, so these strings must match the labels created
                // below; any other label falls through to down.
                String text = ((Button) e.widget).getText();
                if (text.equals("Add")) {
                    handler.add();
                } else if (text.equals("Remove")) {
                    handler.remove();
                } else if (text.equals("Up")) {
                    handler.up();
                } else {
                    handler.down();
                }
            }
        };
        for (String text : new String[] {"Add", "Remove", "Up", "Down"}) {
            Button button = new Button(buttons, SWT.PUSH);
            button.setText(text);
            button.addSelectionListener(action);
        }
    }

    /** A new row shows what it matches until it is edited. */
    static class ObjectHandler extends FilterTableEditHandler {
        ObjectHandler(FilterChangeListener listener) {
            super(listener);
        }

        /**
         * Five cells; the first is a type from getTypeItems and the last is the "Use Regex" value.
         */
        protected String[] getDefaultItem() {
            return new String[] {"Show", "", "", "", "No"};
        }

        protected String[] getTypeItems() {
            return new String[] {"Show", "Hide", "Delete"};
        }

        /**
         * The set's list is cleared and refilled with one filter per row, so list order equals row
         * order and Up and Down change precedence order in the list.
         */
        protected void saveFilters(FilterSet filterSet) {
            List<ObjectFilter> list = filterSet.getObjectFilters();
            list.clear();
            for (int i = 0; i < getTable().getItemCount(); i++) {
                ObjectFilter f = new ObjectFilter();
                setItemAttribute(i, f);
                list.add(f);
            }
        }
    }

    /** The method name and timestamp columns stand before "Use Regex", which stays the last. */
    static class MethodHandler extends FilterTableEditHandler {
        MethodHandler(FilterChangeListener listener) {
            super(listener);
        }

        public int getColumnCount() {
            // Two columns more than the base, seven in all, matching the seven cells of
            // getDefaultItem.
            return super.getColumnCount() + 2;
        }

        public String getColumnHead(int idx) {
            String[] extra = {"Method Name Pattern", "Timestamps"};
            // Columns 0 to 3 keep the base heads, 4 and 5 take the extra ones, and 6 maps to base
            // column 4 through Math.min; for example idx 6 gives super.getColumnHead(4).
            return idx == 4 || idx == 5 ? extra[idx - 4] : super.getColumnHead(Math.min(idx, 4));
        }

        protected String[] getDefaultItem() {
            return new String[] {"Show", "", "", "", "", "", "No"};
        }

        protected String[] getTypeItems() {
            return new String[] {"Show", "Fold", "Hide", "Delete"};
        }

        protected void copyFilterAttributeToItem(TableItem item, AbstractFilter f) {
            super.copyFilterAttributeToItem(item, f);
            // The base wrote its last value into column 4; it is moved to column 6 first, before
            // column 4 is overwritten with the method condition.
            item.setText(6, item.getText(4));
            item.setText(4, ((MethodFilter) f).getMethodCondition());
            item.setText(5, ((MethodFilter) f).getTimestampCondition());
        }

        protected void saveFilters(FilterSet filterSet) {
            List<MethodFilter> list = filterSet.getMethodFilters();
            list.clear();
            for (int i = 0; i < getTable().getItemCount(); i++) {
                MethodFilter f = new MethodFilter();
                setItemAttribute(i, f);
                // The two extra columns are read here after the base attributes are set from the
                // row.
                f.setMethodCondition(getTable().getItem(i).getText(4));
                f.setTimestampCondition(getTable().getItem(i).getText(5));
                list.add(f);
            }
        }
    }

    static class UnificationHandler extends FilterTableEditHandler {
        UnificationHandler(FilterChangeListener listener) {
            super(listener);
        }

        protected String[] getDefaultItem() {
            return new String[] {"Unify", "", "", "", "No"};
        }

        /**
         * A single type, so the type cell of every unification row can only be "Unify".
         */
        protected String[] getTypeItems() {
            return new String[] {"Unify"};
        }

        protected void saveFilters(FilterSet filterSet) {
            List<ObjectUnificationFilter> list = filterSet.getUnificationFilters();
            list.clear();
            for (int i = 0; i < getTable().getItemCount(); i++) {
                ObjectUnificationFilter f = new ObjectUnificationFilter();
                setItemAttribute(i, f);
                list.add(f);
            }
        }
    }
}
