/*
 * Drives a SequenceDiagramTabView on a real SWT shell and checks what the user sees in its tabs:
 * one tab per logged thread, column and row counts after folding, extracting, hiding, deleting and
 * sorting, header selection, tab closing, and resource disposal while painting. Each test starts
 * from the shared sample log plus one call on thread 2, with the first tab selected and its drawer
 * cached. The helpers model() and columns() look up the selected tab on every call, so they follow
 * selection changes and newly opened tabs. Tests that click into the diagram body call draw()
 * first, and again after any change that reshapes it.
 */
package bralazo.viewer;

import static bralazo.viewer.SearchDialogTest.drawer;
import static bralazo.viewer.SearchDialogTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.TestLogs;
import bralazo.calltree.BlockNode;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.log.LogFileName;
import bralazo.viewer.elements.SequenceBlock;
import bralazo.viewer.filter.FilterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SequenceDiagramTabViewTest {
	/**
	 * JUnit 4 builds a new instance for each test, so every test gets its own shell and view from
	 * these initializers.
	 */
	private Display display = Display.getDefault();
	private Shell shell = new Shell(display);
	private SequenceDiagramTabView view = new SequenceDiagramTabView(shell);
	private CTabFolder folder;
	private SequenceDiagramDrawer drawer;

	@Before
	public void open() throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
		// addAll below would throw on it.
		List<String> lines = new ArrayList<String>(Arrays.asList(SearchDialogTest.LOG));
		// Adds one call on thread 2, which yields the second tab, "thread 2", with the single
		// column Worker and 2 rows.
		lines.addAll(Arrays.asList("@2 9 void sample/Worker(9).run(){", "@2 }"));
		view.loadFile(new LogFileName(TestLogs.write(lines.toArray(new String[0]))));
		folder = (CTabFolder)field(view, "tabFolder");
		// Tab 0 is selected so that model(), columns() and the drawer fetched next all refer to
		// the main thread.
		folder.setSelection(0);
		drawer = drawer(view);
	}

	@After
	public void dispose() {
		// Pending events are drained before the shell is disposed, so that nothing queued during
		// the test runs against disposed widgets.
		while (display.readAndDispatch()) {
		}
		shell.dispose();
	}

	private SequenceDiagramModel model() throws Exception {
		// The selected tab item carries its view object under this key, and the model is read from
		// that object; the lookup is repeated on each call rather than cached.
		return (SequenceDiagramModel)field(folder.getSelection().getData("BRALAZO_SEQUENCE_DIAGRAM_VIEW"), "model");
	}

	private String columns() throws Exception {
		StringBuilder s = new StringBuilder();
		// Object indices are 1-based and the loop includes getMaxObjectIndex; with no objects the
		// result is the empty string.
		for (int i = 1; i <= model().getMaxObjectIndex(); i++) {
			s.append(model().getObject(i).getClassName()).append(' ');
		}
		return s.toString().trim();
	}

	/** Paints the diagram so its hit areas exist. */
	private void draw() {
		Image image = new Image(display, 800, 400);
		GC gc = new GC(image);
		drawer.drawDiagram(display, gc, new Rectangle(0, 0, 800, 400), new Rectangle(0, 0, 800, 400));
		// The GC is disposed before the image it draws on.
		gc.dispose();
		image.dispose();
	}

	/** A point on Shop's bar (column 2) between rows 1 and 2, where no arrow lies. */
	private int barX() {
		return drawer.getObjectPosition(2) + 40;
	}

	private int barY() {
		// Ten pixels below the y of row 1, which puts the point between rows 1 and 2.
		return drawer.getSequenceY(1) + 10;
	}

	@Test
	public void openGivesOneTabPerThread() throws Exception {
		assertEquals(2, folder.getItemCount());
		assertEquals("main", folder.getItem(0).getText());
		assertEquals("Main Shop Stock Cart Bank", columns());
		// The main thread's sample yields 5 columns and 10 rows; the two lines on thread 2 yield 2
		// rows.
		assertEquals(10, model().getSequenceNum());
		folder.setSelection(1);
		assertEquals("thread 2", folder.getItem(1).getText());
		assertEquals("Worker", columns());
		assertEquals(2, model().getSequenceNum());
	}

	/** Closing a tab drops its filter set and stops its model. */
	@Test
	public void closedTabLeavesTheFiltersAndStopsRenewing() throws Exception {
		folder.setSelection(1);
		SequenceDiagramModel model = model();
		// A one-element array lets the anonymous listener increment a counter that the test then
		// reads.
		final int[] renewed = {0};
		model.addModelChangeListener(new ModelChangeListener() {
			public void changing(SequenceDiagramModel m) {
				renewed[0]++;
			}
			public void changed(SequenceDiagramModel m) {
			}
		});
		// Disposing the CTabItem is what closes the tab; afterwards only main's filter set stays
		// registered.
		folder.getItem(1).dispose();
		Map<?, ?> sets = ((FilterManager)field(view, "filterManager")).getFilterSets();
		assertEquals(1, sets.size());
		assertFalse(sets.containsKey(model.getFilters()));
		// Firing a data change on the closed tab's call tree must not reach its model, so the
		// changing() count stays at 0.
		model.getCallTree().fireDataChange();
		assertEquals(0, renewed[0]);
	}

	/** The three panes dispose the fonts and GCs that each paint makes; SWT reports any it collects undisposed. */
	@Test
	public void paintingDisposesWhatItMakes() throws Exception {
		// The list is synchronized because the handler is called when the garbage collector finds
		// a resource, which may happen off this thread.
		final List<Error> undisposed = Collections.synchronizedList(new ArrayList<Error>());
		Resource.setNonDisposeHandler(new Consumer<Error>() {
			public void accept(Error e) {
				undisposed.add(e);
			}
		});
		try {
			shell.setLayout(new FillLayout());
			shell.setSize(800, 600);
			shell.open();
			// Ten full redraws, each followed by event dispatch and a short sleep so that the
			// paint events are actually processed.
			for (int i = 0; i < 10; i++) {
				shell.redraw(0, 0, 800, 600, true);
				while (display.readAndDispatch()) {
				}
				Thread.sleep(20);
			}
			// Up to 20 collections 50 ms apart, about one second in all, stopping early once any
			// undisposed resource has been reported.
			for (int i = 0; i < 20 && undisposed.isEmpty(); i++) {
				System.gc();
				Thread.sleep(50);
			}
		} finally {
			// The handler is reset in finally so that a failing test does not leave it installed
			// for the tests that follow.
			Resource.setNonDisposeHandler(null);
		}
		assertEquals(0, undisposed.size());
	}

	@Test
	public void doubleClickOnABarFoldsAndUnfoldsItsCalls() throws Exception {
		draw();
		// The first double-click folds Shop's calls, 10 rows to 6; the diagram is redrawn before
		// the second double-click, which hits the same point and unfolds it back to 10.
		drawer.processDoubleClick(barX(), barY(), 1);
		assertEquals(6, model().getSequenceNum());
		draw();
		drawer.processDoubleClick(barX(), barY(), 1);
		assertEquals(10, model().getSequenceNum());
	}

	@Test
	public void extractOpensTheBarsCallsInANewTab() throws Exception {
		SequenceDiagramModel source = model();
		draw();
		drawer.selectElement(barX(), barY(), 1);
		Composite pane = (Composite)field(folder.getSelection().getData("BRALAZO_SEQUENCE_DIAGRAM_VIEW"), "diagramComposite");
		// The first item of the diagram pane's popup menu is fired directly to extract the
		// selected bar.
		pane.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("main-1", folder.getSelection().getText());
		assertEquals("Stock Cart", columns());
		assertEquals(4, model().getSequenceNum());
		// The source tab keeps all 10 rows and gains block 0, which covers rows 2 to 5, the rows
		// that were extracted.
		SequenceBlock block = source.getBlock(0);
		assertEquals(2, block.getStartIndex());
		assertEquals(5, block.getEndIndex());
		assertEquals(10, source.getSequenceNum());
	}

	/** The third iteration's call row of an unfolded loop becomes a block; nothing else moves. */
	@Test
	public void extractFromARowOfAnUnfoldedLoop() throws Exception {
		// A(1).run calls B(2).f three times in a row, at timestamps 2, 3 and 4.
		view.loadFile(new LogFileName(TestLogs.write("@1 1 void p/A(1).run(){", "@1 2 void p/B(2).f(){", "@1 }",
			"@1 3 void p/B(2).f(){", "@1 }", "@1 4 void p/B(2).f(){", "@1 }", "@1 }")));
		SequenceDiagramModel source = model();
		view.getCompactionProcess(1).execute();
		// Pumps events until the model reports a loop, giving up after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; source.getLoopNum() == 0 && System.currentTimeMillis() < end;) {
			display.readAndDispatch();
		}
		LoopNode loop = source.getLoop(0).getNode();
		loop.setFold(false);
		// Unfolded, the loop shows all 8 rows; folded, it shows 4, as checked further down.
		assertEquals(8, source.getSequenceNum());
		// Loading a new file opened a new tab, so the cached drawer is fetched again.
		drawer = drawer(view);
		draw();
		// x is 40 pixels right of the midpoint between columns 1 and 2, where the A-to-B arrow
		// lies; y is at row 5.
		drawer.selectElement((drawer.getObjectPosition(1) + drawer.getObjectPosition(2)) / 2 + 40, drawer.getSequenceY(5), 1);
		Composite pane = (Composite)field(folder.getSelection().getData("BRALAZO_SEQUENCE_DIAGRAM_VIEW"), "diagramComposite");
		pane.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("B", columns());
		assertEquals(2, model().getSequenceNum());

		assertEquals(8, source.getSequenceNum());
		assertEquals(5, source.getBlock(0).getStartIndex());
		assertEquals(6, source.getBlock(0).getEndIndex());
		// The loop's third child, at index 2, is replaced by a BlockNode that wraps the single
		// call and is set as that call's parent.
		Node block = loop.getChildren().get(2);
		assertTrue(block instanceof BlockNode);
		assertEquals(1, block.getChildren().size());
		assertEquals(block, block.getChildren().get(0).getParent());
		loop.setFold(true);
		assertEquals(4, source.getSequenceNum());
		// With the loop folded the block's rows are not shown, so no block is listed; unfolding
		// restores the block at row 5.
		assertEquals(0, source.getBlockNum());
		loop.setFold(false);
		assertEquals(8, source.getSequenceNum());
		assertEquals(5, source.getBlock(0).getStartIndex());
	}

	@Test
	public void hideDeleteAndSortChangeTheColumns() throws Exception {
		// Index 3 is Stock; hiding it drops 2 rows, 10 to 8. Cart then moves to index 3, and
		// deleting it drops 2 more rows.
		drawer.selectObjectByIndex(3);
		drawer.createObjectHideFilter();
		assertEquals("Main Shop Cart Bank", columns());
		assertEquals(8, model().getSequenceNum());
		drawer.selectObjectByIndex(3);
		drawer.createObjectDeleteFilter();
		assertEquals("Main Shop Bank", columns());
		assertEquals(6, model().getSequenceNum());
		// In this case mode 1 gives alphabetical order and mode 0 gives back the original order.
		view.sortObjects(1);
		assertEquals("Bank Main Shop", columns());
		view.sortObjects(0);
		assertEquals("Main Shop Bank", columns());
	}

	/** A click on a box selects it; in the space right of a box, nothing. Shift extends, Ctrl toggles. */
	@Test
	public void headerClicksSelectObjects() throws Exception {
		SequenceSelectionModel selection = (SequenceSelectionModel)field(drawer, "selectionModel");
		// Offset 79 from column 2 hits its box and offset 81 misses it, which brackets the box's
		// right edge; the trailing booleans are shift, ctrl and a third flag.
		drawer.selectObject(drawer.getObjectPosition(2) + 79, 20, 100, 0, 400, false, false, false);
		assertArrayEquals(new int[] { 2 }, selection.getSelectedObjects());
		drawer.selectObject(drawer.getObjectPosition(4), 20, 100, 0, 400, true, false, false);
		// Shift-clicking column 4 extends the selection from 2 to the range 2..4; the ctrl-click
		// on 3 then removes only that column.
		assertArrayEquals(new int[] { 2, 3, 4 }, selection.getSelectedObjects());
		drawer.selectObject(drawer.getObjectPosition(3) + 40, 20, 100, 0, 400, false, true, false);
		assertArrayEquals(new int[] { 2, 4 }, selection.getSelectedObjects());
		drawer.selectObject(drawer.getObjectPosition(2) + 81, 20, 100, 0, 400, false, false, false);
		assertArrayEquals(new int[0], selection.getSelectedObjects());
		// One pixel left of the first box is also empty space and clears the selection.
		drawer.selectObject(drawer.getObjectPosition(1) - 1, 20, 100, 0, 400, false, false, false);
		assertArrayEquals(new int[0], selection.getSelectedObjects());
	}
}
