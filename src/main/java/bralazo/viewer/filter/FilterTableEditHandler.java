package bralazo.viewer.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The class for editing 'filter' tables.
 */
public abstract class FilterTableEditHandler {
    /** The columns */
    private static final String[] COLUMN_HEAD = { "Filter Type",
        "Package Name Pattern", "Class Name Pattern",
        "Object IDs", "Use Regex"};

    /** The pre-defined set of values of "use regex" column */
    private static final String[] USE_REGEX = {"No", "Yes"};

    private Table table;
    private TableCursor cursor;

    /** A listener when someone changes the contents of the table. */
    private FilterChangeListener changeListener;

    /**
     * The listener is notified after every add, confirmed removal, move and changed cell, but not
     * when setFilters reloads the table.
     */
    public FilterTableEditHandler(FilterChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Must be called before any other method that touches the table, because none of them check
     * for null.
     */
    public void setTable(Table table) {
        this.table = table;
    }

    public int getColumnCount() {
        return COLUMN_HEAD.length;
    }

    public String getColumnHead(int idx) {
        return COLUMN_HEAD[idx];
    }

    /**
     * Must be set before up() or down(), because swapItems moves this cursor.
     */
    public void setCursor(TableCursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Add a new item.
     */
    public void add() {
        TableItem item = new TableItem(table, SWT.NONE);
        // getDefaultItem supplies one string per column, in COLUMN_HEAD order.
        item.setText(getDefaultItem());
        changeListener.changed();
    }

    /**
     * Remove a selected item.
     * Before actually remove it, confirmation dialog is shown.
     */
    public void remove() {
        // get the index of the selection
        int idx = table.getSelectionIndex();
        // -1 means no row is selected, so there is nothing to confirm.
        if (idx == -1) {
            return;
        }
        TableItem item = table.getItem(idx);

        MessageBox msg = new MessageBox(table.getShell(),
                                        SWT.YES | SWT.NO);
        StringBuilder buf = new StringBuilder();
        buf.append("Are you sure to remove an item [");
        for (int i = 0; i < COLUMN_HEAD.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            // Blank cells are shown as "_" so the message still lists all five columns in order.
            if (item.getText(i).trim().equals("")) {
                buf.append("_");
            } else {
                buf.append(item.getText(i));
            }
        }
        buf.append("] ?");
        msg.setMessage(buf.toString());
        msg.setText("Remove a filter");
        // The row is removed, and the listener notified, only when the user answers Yes.
        if (msg.open() == SWT.YES) {
            table.remove(idx);
            changeListener.changed();
        }
    }

    /**
     * Move up a selected item.
     */
    public void up() {
        // get the index of the selection
        int idx = table.getSelectionIndex();
        // This covers both "nothing selected" (-1) and the top row, which cannot move up.
        if (idx <= 0) {
            return;
        }
        swapItems(idx, idx - 1);
    }

    /**
     * Move down a selected item.
     */
    public void down() {
        // get the index of the selection
        int idx = table.getSelectionIndex();
        // This covers "nothing selected" and the last row, which cannot move down.
        if (idx < 0 || idx >= table.getItemCount() - 1) {
            return;
        }
        swapItems(idx, idx + 1);
    }

    /**
     * Swap {@code idx}-th item and {@code idx2}-th item.
     * @param idx Index of first item.
     * @param idx2 Index of second item.
     */
    private void swapItems(int idx, int idx2) {
        // Redraw is turned off so the cell-by-cell text exchange is not painted in between.
        table.setRedraw(false);
        TableItem item = table.getItem(idx);
        TableItem itemNext = table.getItem(idx2);
        // exchange the values of the two items
        for (int i = 0; i < table.getColumnCount(); i++) {
            String text = item.getText(i);
            item.setText(i, itemNext.getText(i));
            itemNext.setText(i, text);
        }
        table.setRedraw(true);

        // The selection follows the moved content to its new row.
        table.setSelection(idx2);
        // update the table cursor
        cursor.setSelection(itemNext, cursor.getColumn());
        changeListener.changed();
    }

    /**
     * Open the cell editor for the selected item.
     * @param editor A {@link ControlEditor} object.
     * @param cursor A {@link TableCursor} object.
     */
    public void edit(final ControlEditor editor, TableCursor cursor) {
        final TableItem item = cursor.getRow();
        final int col = cursor.getColumn();

        if (item == null) {
            return;
        }
        // The type column (first) and the regex column (last) only accept values from a fixed
        // list, so they get a read-only combo; the pattern columns get free text.
        if (col == 0 || col == getColumnCount() - 1) {
            final Combo combo = new Combo(cursor, SWT.DROP_DOWN | SWT.READ_ONLY);
            if (col == 0) {
                combo.setItems(getTypeItems());
            } else {
                combo.setItems(USE_REGEX);
            }
            combo.setText(item.getText(col));
            combo.setFocus();
            // Losing focus commits the edit in the same way as Enter.
            combo.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    updateText(item, col, combo.getText());
                    combo.dispose();
                }
            });

            combo.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.character == SWT.CR) {
                        updateText(item, col, combo.getText());
                        combo.dispose();
                    } else if (e.keyCode == SWT.ESC) {
                        combo.dispose();
                    }
                }
            });
            editor.setEditor(combo);
        } else {
            final Text text = new Text(cursor, SWT.NONE);
            text.setText(item.getText(col));
            text.setFocus();
            // The whole value is selected so typing replaces it instead of appending to it.
            text.selectAll();
            text.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    updateText(item, col, text.getText());
                    text.dispose();
                }
            });

            text.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.character == SWT.CR) {
                        updateText(item, col, text.getText());
                        text.dispose();
                    } else if (e.keyCode == SWT.ESC) {
                        text.dispose();
                    }
                }
            });
            editor.setEditor(text);
        }
    }

    /**
     * Update the cell (row {@code item}, column {@code col}) text to be {@code newText}.
     * @param item A {@link TableItem} object.
     * @param col Column number.
     * @param newText A string to be set.
     */
    private void updateText(TableItem item, int col, String newText) {
        // only when the old text and the new text is different,
        // overwrite the text.
        if (!item.getText(col).equals(newText)) {
            item.setText(col, newText);
            changeListener.changed();
        }
    }

    protected Table getTable() {
        return table;
    }

    protected boolean getUseRegexValue(TableItem item) {
        // Only the exact text "Yes" counts as true; any other text reads as false.
        return item.getText(getColumnCount() - 1).equals(USE_REGEX[1]);
    }

    protected String getUseRegexString(boolean b) {
        if (b) {
            return USE_REGEX[1];
        } else {
            return USE_REGEX[0];
        }
    }

    /**
     * Returns the position of the row's type text within getTypeItems(), so the type index and the
     * list order must agree.
     */
    protected int getTypeIndex(TableItem item) {
        String[] items = getTypeItems();
        for (int i = 0; i < items.length; i++) {
            if (item.getText(0).equals(items[i])) {
                return i;
            }
        }
        assert false;
        // Reached only when the type text is not in the list; with assertions enabled the assert
        // fails first.
        return -1;
    }

    /**
     * Set the attributes of the table item to the filter.
     * @param index index number of table item.
     * @param f filter
     */
    protected void setItemAttribute(int index, AbstractFilter f) {
        TableItem item = table.getItem(index);
        f.setTypeIndex(getTypeIndex(item));
        f.setPackageCondition(item.getText(1));
        f.setClassCondition(item.getText(2));
        f.setObjectCondition(item.getText(3));
        f.setUseRegex(getUseRegexValue(item));
    }

    /**
     * Set filter information to the table.
     */
    public void setFilters(Iterable<? extends AbstractFilter> filters) {
        Table table = getTable();
        table.setRedraw(false);
        // Existing rows are discarded without notifying the change listener.
        table.removeAll();

        for (AbstractFilter f: filters) {
            TableItem item = new TableItem(table, SWT.NONE);
            copyFilterAttributeToItem(item, f);
        }
        table.setRedraw(true);
    }

    protected void copyFilterAttributeToItem(TableItem item, AbstractFilter f) {
        // getTypeIndex() must be a valid index into getTypeItems(), or this throws
        // ArrayIndexOutOfBoundsException.
        item.setText(0, getTypeItems()[f.getTypeIndex()]);
        item.setText(1, f.getPackageCondition());
        item.setText(2, f.getClassCondition());
        item.setText(3, f.getObjectCondition());
        item.setText(4, getUseRegexString(f.getUseRegex()));
    }

    /**
     * Get the default column values.
     */
    protected abstract String[] getDefaultItem();

    /**
     * Get the 'type' items.
     */
    protected abstract String[] getTypeItems();

    /**
     * Save the filters.
     */
    protected abstract void saveFilters(FilterSet filterSet);
}
