/*
 * Checks how filters act on a loaded tab: global filters edited in FilterDialog, and
 * dominance-based collapsing from the header popup or applied at load time. load() writes a
 * four-level call chain in which the global library filter already hides the ArrayList, leaving 3
 * columns. pickDominatorItem() follows the tab's widget tree to the header, sends Show to its
 * popup before reading the label of item 2, then fires that item.
 */
package bralazo.viewer.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import bralazo.TestLogs;
import bralazo.log.LogFileName;
import bralazo.viewer.SequenceDiagramModel;
import bralazo.viewer.SearchDialogTest;
import bralazo.viewer.SequenceDiagramTabView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class FilterTabViewTest {
    private Display display = Display.getDefault();
    private Shell shell = new Shell(display);
    private SequenceDiagramTabView view = new SequenceDiagramTabView(shell);

    @After
    public void dispose() {
        while (display.readAndDispatch()) {
        }
        shell.dispose();
    }

    /** Main(1) calls Shop(2), which calls Stock(3), which calls a library ArrayList(4). */
    private SequenceDiagramModel load() throws Exception {
        view.loadFile(new LogFileName(TestLogs.write("@1 1 void sample/Main(1).run(){",
            "@1 2 void shop/Shop(2).order(){", "@1 3 void shop/Stock(3).count(){",
            "@1 4 void java/util/ArrayList(4).add(){", "@1 }", "@1 }", "@1 }", "@1 }")));
        SequenceDiagramModel model = TestLogs.activeModel(view);
        // The global library filter hides ArrayList from the first display.
        assertEquals(3, model.getMaxObjectIndex());
        return model;
    }

    @Test
    public void globalFilterEditedInTheDialogRenewsTheTab() throws Exception {
        SequenceDiagramModel model = load();
        view.openFilterDialog();
        Shell d = shell.getShells()[0];
        FilterDialogTest.press(d, 0, "Add");
        // Row 3 is the newly added row after the existing global rows; its package is set to
        // "shop" before its type is set to Hide.
        FilterDialogTest.edit(d, 0, 3, 1, "shop");
        FilterDialogTest.edit(d, 0, 3, 0, "Hide");
        // Shop and Stock are both in package shop, so only Main is left.
        assertEquals(1, model.getMaxObjectIndex());
    }

    /** Shows the header's popup for the selected object, then picks its dominator item. */
    private String pickDominatorItem() throws Exception {
        CTabFolder folder = (CTabFolder) SearchDialogTest.field(view, "tabFolder");
        Composite header = (Composite) ((Composite) ((Composite) folder.getSelection().getControl()).getChildren()[0]).getChildren()[0];
        MenuItem item = header.getMenu().getItem(2);
        // The Show event is sent before the label is read, so the label reflects the current
        // selection and dominance state.
        header.getMenu().notifyListeners(SWT.Show, new Event());
        String text = item.getText();
        item.notifyListeners(SWT.Selection, new Event());
        return text;
    }

    @Test
    public void headerPopupCollapsesAndExpandsTheDominatedObjects() throws Exception {
        SequenceDiagramModel model = load();
        view.getDominanceAnalysisCommand().execute();
        SearchDialogTest.drawer(view).selectObjectByIndex(2);
        assertEquals("Collapse dominated objects", pickDominatorItem());
        assertEquals(2, model.getMaxObjectIndex());
        // After collapsing, Shop's column also takes the ids of Stock and of the hidden ArrayList,
        // 3 and 4.
        assertArrayEquals(new int[] {2, 3, 4}, model.getObject(2).getIdList());
        SearchDialogTest.drawer(view).selectObjectByIndex(2);
        // Now the same item offers to expand, which restores the 3 columns.
        assertEquals("Expand internal objects", pickDominatorItem());
        assertEquals(3, model.getMaxObjectIndex());
    }

    @Test
    public void dominanceFilterWhenLoading() throws Exception {
        // The flag is set before load() so that the dominance filter is already built when the
        // file is read.
        view.setUseDominanceFilter(true);
        SequenceDiagramModel model = load();
        assertEquals(2, model.getFilters().getDominanceFilter().getDominatorFilter(model.getObject(2)).getDominator());
    }
}
