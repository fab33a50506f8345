/*
 * Shows each call tree of a loaded log as a sequence diagram in its own closable tab of an SWT tab
 * folder, with a status bar below that holds the log file name and a progress bar. Each tab built
 * by createTab has an object header over a scrolled diagram pane, plus a scrolled overview pane,
 * all drawn by one drawer over the tab's model. Every tab stores its view record under one key,
 * and search, filter updates and commands always act on the selected tab's record. The filter
 * dialog, the compaction and dominance commands and sorting change the model. Each tab with a
 * model listens for changes and resizes its sliders and redraws on the UI thread.
 */
package bralazo.viewer;

import bralazo.calltree.CallTreeGroup;
import bralazo.calltree.DominanceTree;
import bralazo.log.BralazoLog;
import bralazo.log.LogFileName;
import bralazo.log.TextLogFile;
import bralazo.logcompactor.CompactorThread;
import bralazo.logcompactor.LoopCompactorThread;
import bralazo.logcompactor.RecursiveCallCompactorThread;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.NodeTreeComparator;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.util.ProgressListener;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.DominanceFilter;
import bralazo.viewer.filter.DominatorUnificationFilter;
import bralazo.viewer.filter.FilterChangeListener;
import bralazo.viewer.filter.FilterDialog;
import bralazo.viewer.filter.FilterManager;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.ObjectFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Slider;

public class SequenceDiagramTabView {
	/**
	 * Key under which every tab made by createTab stores its SequenceDiagramView; updateAllTabs
	 * and getActiveView cast this data, so any tab added another way must set it too.
	 */
	private static final String KEY_DIAGRAM_VIEW = "BRALAZO_SEQUENCE_DIAGRAM_VIEW";

	/**
	 * Package patterns that setupDefaultGlobalFilters turns into hiding object filters.
	 */
	private static final String[] LIBRARY_FILTER = {
		"java.*", "javax.*", "sun.*",
	};
	private Composite parent;
	private CTabFolder tabFolder;
	private CTabItem defaultTab;
	private Label statusLabel;
	/**
	 * Shared by all tabs; its last-hit positions are kept between searches and are read against
	 * whichever tab is selected when the next search runs.
	 */
	private TextSearch search;
	private SearchDialog searchDialog;
	private ProgressBar progress;
	private FilterManager filterManager;
	/**
	 * Read only by loadFile, so changing it affects later loads and not tabs already open.
	 */
	private boolean useDominanceFilter;
	private static final String LABEL_STATUS_OK = "Open a log file from [File]-[Open a log file].";

	public SequenceDiagramTabView(Composite parent) {
		this.parent = parent;
		useDominanceFilter = false;

		// One column: the tab folder takes the first row and grows both ways, and the status bar
		// takes the second row and grows only sideways.
		parent.setLayout(new GridLayout(1, false));

		filterManager = new FilterManager();
		setupDefaultGlobalFilters();

		constructTabs(parent);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite statusbar = new Composite(parent, SWT.NONE);
		statusbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two columns: the label keeps its natural width and the progress bar takes the rest of
		// the row.
		statusbar.setLayout(new GridLayout(2, false));
		statusLabel = new Label(statusbar, SWT.NONE);
		statusLabel.setText(LABEL_STATUS_OK);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		progress = new ProgressBar(statusbar, SWT.NONE);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Stays hidden until a compaction thread reports progress.
		progress.setVisible(false);

		search = new TextSearch();
		searchDialog = new SearchDialog(parent.getShell());
		searchDialog.setSearchListener(search);

		tabFolder.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.F3) {
					// Repeats the search from the dialog, passing true when Shift is not held and
					// false when it is.
					searchDialog.search((e.stateMask & SWT.SHIFT) == 0);
				}
			}
		});
	}

	public void setUseDominanceFilter(boolean use) {
		useDominanceFilter = use;
	}

	public boolean isUseDominanceFilter() {
		return useDominanceFilter;
	}

	/**
	 * Renews the model of every tab so filter changes show everywhere; the default tab's view
	 * holds a null model and is skipped.
	 */
	private void updateAllTabs() {
		CTabItem tab = null;
		for (int i = 0; i < tabFolder.getItemCount(); i++) {
			tab = tabFolder.getItem(i);
			SequenceDiagramModel model = ((SequenceDiagramView)tab.getData(KEY_DIAGRAM_VIEW)).getModel();
			if (model != null) {
				model.renew();
			}
		}
		tabFolder.redraw();
	}

	/**
	 * The folder is created here with the placeholder tab, which openNewDiagram disposes when the
	 * first real diagram opens.
	 */
	private void constructTabs(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.CLOSE);
		tabFolder.addSelectionListener(new SelectionAdapter() {
			// Switching tabs shows the newly selected tab's log file name, or the placeholder text
			// for a tab without a model.
			@Override public void widgetSelected(SelectionEvent e) {
				updateStatusLabel();
			}
		});
		defaultTab = createTab(tabFolder, "(Default)", null);
	}

	/**
	 * Builds one tab's panes, sliders, paint and mouse handlers around a new drawer; model is null
	 * only for the placeholder tab, which then gets no menus, mouse selection or change listener.
	 */
	private CTabItem createTab(CTabFolder folder, final String caption, final SequenceDiagramModel model) {

		final CTabItem tab = new CTabItem(folder, SWT.NONE);
		tab.setText(caption);

		// Left side holds the object and diagram splitter, right side the overview; weights 9 to 1
		// are set near the end of this method.
		SashForm overviewSplitter = new SashForm(folder, SWT.HORIZONTAL);
		tab.setControl(overviewSplitter);

			SashForm objectSplitter = new SashForm(overviewSplitter, SWT.VERTICAL);
				// Created before the diagram canvas, so the object header is the top pane of
				// objectSplitter, with weights 1 to 6.
				Composite objectComposite = new Composite(objectSplitter, SWT.NO_BACKGROUND);
				objectComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			Composite overviewScrollCanvas = new Composite(overviewSplitter, SWT.NONE);
			// Two columns: the overview pane and its vertical slider share the first row, and the
			// horizontal slider sits alone under the pane.
			overviewScrollCanvas.setLayout(new GridLayout(2, false));
				Composite overviewComposite = new Composite(overviewScrollCanvas, SWT.NO_BACKGROUND);
				overviewComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				overviewComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				final Slider vOverviewSlider = new Slider(overviewScrollCanvas, SWT.VERTICAL);
				vOverviewSlider.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
			final Slider hOverviewSlider = new Slider(overviewScrollCanvas, SWT.HORIZONTAL);
			hOverviewSlider.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		Composite diagramScrollCanvas = new Composite(objectSplitter, SWT.NONE);
		diagramScrollCanvas.setLayout(new GridLayout(2, false));
			final Composite diagramComposite = new Composite(diagramScrollCanvas, SWT.NO_BACKGROUND);
			diagramComposite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			diagramComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		final Slider vDiagramSlider = new Slider(diagramScrollCanvas, SWT.VERTICAL);
		vDiagramSlider.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
		final Slider hDiagramSlider = new Slider(diagramScrollCanvas, SWT.HORIZONTAL);
		hDiagramSlider.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		// The same updater goes to the drawer, the slider listeners and the overview mouse
		// handler, and it holds all three panes of this tab.
		ViewUpdater updater = new ViewUpdater(new Composite[] { diagramComposite, objectComposite, overviewComposite });
		final SequenceDiagramDrawer drawer = new SequenceDiagramDrawer(model, updater);

		// One listener serves all four sliders, so scrolling any of them calls fireRedraw on the
		// shared updater.
		SelectionListener scrollUpdater = new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				updater.fireRedraw();
			}
		};
		hDiagramSlider.addSelectionListener(scrollUpdater);
		vDiagramSlider.addSelectionListener(scrollUpdater);
		hOverviewSlider.addSelectionListener(scrollUpdater);
		vOverviewSlider.addSelectionListener(scrollUpdater);

		// Each pane paints under the model's lock, which renew() holds while it builds, so a paint
		// never mixes two states of the model. The default tab has no model and locks its drawer.
		final Object paintLock = model != null ? model : drawer;
		diagramComposite.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				int w = diagramComposite.getSize().x;
				int h = diagramComposite.getSize().y;
				// Drawing goes to an off-screen image and is copied in one step. Together with
				// SWT.NO_BACKGROUND this keeps the pane from being erased before each paint. The
				// image and its GC are created and disposed on every paint.
				Image bufferedImage = new Image(e.display, w, h);
				GC bufferedGC = new GC(bufferedImage);

				// The target region is pane-local, while the view rectangle is offset by the
				// slider values, so slider selections are diagram coordinates; with horizontal
				// selection 300 and an 800 by 600 pane the view is x 300 to 1100.
				Rectangle region = new Rectangle(0, 0, w, h);
				Rectangle view = new Rectangle(hDiagramSlider.getSelection(),
											   vDiagramSlider.getSelection(),
											   w, h);
				synchronized (paintLock) {
					drawer.drawDiagram(e.display, bufferedGC, view, region);
				}

				// The buffer GC is released before the image is copied onto the pane's own GC and
				// then disposed.
				bufferedGC.dispose();
				e.gc.drawImage(bufferedImage, 0, 0);
				bufferedImage.dispose();
			}
		});
		objectComposite.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				int w = objectComposite.getSize().x;
				int h = objectComposite.getSize().y;
				Image bufferedImage = new Image(e.display, w, h);
				GC bufferedGC = new GC(bufferedImage);

				// The header scrolls only sideways with the diagram; the diagram's vertical
				// position is passed to the drawer on its own.
				Rectangle view = new Rectangle(hDiagramSlider.getSelection(), 0, w, h);
				synchronized (paintLock) {
					drawer.drawTopObject(e.display, bufferedGC, view, vDiagramSlider.getSelection());
				}

				bufferedGC.dispose();
				e.gc.drawImage(bufferedImage, 0, 0);
				bufferedImage.dispose();
			}
		});
		overviewComposite.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				int w = overviewComposite.getSize().x;
				int h = overviewComposite.getSize().y;
				Image bufferedImage = new Image(e.display, w, h);
				GC bufferedGC = new GC(bufferedImage);

				Rectangle overviewView = new Rectangle(hOverviewSlider.getSelection(),
						vOverviewSlider.getSelection(),
						w, h);
				// Built from the diagram pane's sliders and size rather than the overview's, so
				// the overview is drawn knowing which part of the diagram is on screen.
				Rectangle view = new Rectangle(hDiagramSlider.getSelection(),
						vDiagramSlider.getSelection(),
						diagramComposite.getSize().x,
						diagramComposite.getSize().y);
				synchronized (paintLock) {
					drawer.drawSequenceOverview(e.display, bufferedGC, overviewView, view);
				}

				bufferedGC.dispose();
				e.gc.drawImage(bufferedImage, 0, 0);
				bufferedImage.dispose();
			}
		});

		// Registered for both clicks and moves on the overview; it gets both slider pairs, the
		// drawer and the updater.
		OverviewCanvasMouseHandler handler = new OverviewCanvasMouseHandler(hDiagramSlider, vDiagramSlider,
			overviewComposite, hOverviewSlider, vOverviewSlider, drawer, updater);
		overviewComposite.addMouseListener(handler);
		overviewComposite.addMouseMoveListener(handler);

		// init slide bars
		Point size = drawer.computeOverviewSize();
		// These maxima are set once here; tabs with a model reset them after every model change in
		// the listener at the end of this method.
		hOverviewSlider.setMaximum(size.x);
		vOverviewSlider.setMaximum(size.y);
		Point diagramSize = drawer.computeDiagramSize();
		hDiagramSlider.setMaximum(diagramSize.x);
		vDiagramSlider.setMaximum(diagramSize.y);

		// Filters are unregistered before the model is disposed. The tab's panes and the popup
		// menus, which the shell owns, go with the tab.
		tab.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Only model tabs registered a filter set and popup menus, so the placeholder tab
				// skips this branch.
				if (model != null) {
					filterManager.disposeFilter(model.getFilters());
					updateStatusLabel();
					model.dispose();
					diagramComposite.getMenu().dispose();
					objectComposite.getMenu().dispose();
				}
				overviewSplitter.dispose();
			}
		});
		// The sliders kept here let search results scroll the diagram by setting their selections.
		tab.setData(KEY_DIAGRAM_VIEW, new SequenceDiagramView(model, drawer, diagramComposite,
			hDiagramSlider, vDiagramSlider));
		overviewSplitter.setWeights(new int[] { 9, 1 });
		objectSplitter.setWeights(new int[] { 1, 6 });

		if (model != null) {
			Menu popup = new Menu(parent.getShell(), SWT.NONE);
			diagramComposite.setMenu(popup);
			final MenuItem mnuExtractDiagram = new MenuItem(popup, SWT.PUSH);
			mnuExtractDiagram.setText("Extract a diagram");
			mnuExtractDiagram.addSelectionListener(new SelectionAdapter() {
				private String makeCaption(int idx) {
					return caption + "-" + Integer.toString(idx);
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Finds the smallest free suffix for the new caption: with tabs main-1 and
					// main-2 open it picks main-3, and if main-1 was closed it reuses main-1. The
					// loop ends because only a finite number of tabs can hold a caption.
					for (int idx = 1; ; idx++) {
						boolean found = false;
						for (int i = 0; i < tabFolder.getItemCount(); i++) {
							CTabItem t = tabFolder.getItem(i);
							found = found || t.getText().equals(makeCaption(idx));
						}
						if (! found) {
							// No tab opens when the drawer has no selection to extract, and the
							// loop still ends.
							SequenceDiagramModel newModel = drawer.extractSelectedModel();
							if (newModel != null) {
								openNewDiagram(newModel, makeCaption(idx));
							}
							break;
						}
					}
				}
			});

			diagramComposite.addMouseListener(new MouseAdapter() {
				@Override public void mouseDown(MouseEvent e) {
					// Passes pane-local coordinates, unlike the header handler below, which adds
					// the horizontal slider offset before calling the drawer.
					drawer.selectElement(e.x, e.y, e.button);
				}
				@Override public void mouseDoubleClick(MouseEvent e) {
					drawer.processDoubleClick(e.x, e.y, e.button);
				}
			});

			Menu objectPopup = new Menu(parent.getShell(), SWT.NONE);
			objectComposite.setMenu(objectPopup);
			final MenuItem mnuObjectHide = new MenuItem(objectPopup, SWT.PUSH);
			final MenuItem mnuObjectDelete = new MenuItem(objectPopup, SWT.PUSH);
			final MenuItem mnuObjectDominator = new MenuItem(objectPopup, SWT.PUSH);
			mnuObjectHide.setText("Hide selected objects");
			mnuObjectDelete.setText("Delete selected objects");
			mnuObjectDominator.setText("Expand internal objects");
			objectPopup.addMenuListener(new MenuAdapter() {
				@Override
				public void menuShown(MenuEvent e) {
					SequenceObject obj = drawer.getSelectedObject();
					mnuObjectDominator.setEnabled(false);
					if (obj != null) {
						DominanceFilter f = model.getFilters().getDominanceFilter();
						if (f != null) {
							DominatorUnificationFilter filter = f.getDominatorFilter(obj);
							if (filter != null) {
								mnuObjectDominator.setEnabled(true);
								if (filter.isActive()) {
									mnuObjectDominator.setText("Expand internal objects");
								} else {
									mnuObjectDominator.setText("Collapse dominated objects");
								}
							} else {
								mnuObjectDominator.setEnabled(false);
							}
						}
					}
				}
			});
			mnuObjectDominator.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					SequenceObject obj = drawer.getSelectedObject();
					if (obj != null) {
						// Reached only through the dominator item, which menuShown enables only
						// when the dominance filter exists and has a filter for the selected
						// object.
						DominatorUnificationFilter filter = model.getFilters().getDominanceFilter().getDominatorFilter(obj);
						if (filter != null) {
							// Flips the filter and rebuilds the model, which makes the change
							// listener resize and redraw.
							filter.setActive(! filter.isActive());
							model.renew();
						}
					}
				}
			});
			mnuObjectHide.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) {
					// Hiding and deleting are handed to the drawer; no renew is called here.
					drawer.createObjectHideFilter();
				}
			});
			mnuObjectDelete.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) {
					drawer.createObjectDeleteFilter();
				}
			});

			objectComposite.addMouseListener(new MouseAdapter() {
				@Override public void mouseDown(MouseEvent e) {
					// x becomes a diagram coordinate by adding the horizontal scroll while y stays
					// pane-local; the drawer also gets both pane heights, the vertical scroll,
					// Shift and Ctrl, and whether the right button was pressed.
					drawer.selectObject(e.x + hDiagramSlider.getSelection(), e.y,
						objectComposite.getClientArea().height, vDiagramSlider.getSelection(),
						diagramComposite.getClientArea().height,
						(e.stateMask & SWT.SHIFT) != 0,
						(e.stateMask & SWT.CONTROL) != 0,
						(e.button == 3));
				}
			});

			model.addModelChangeListener(new ModelChangeListener() {
				@Override public void changing(SequenceDiagramModel model) {}
				@Override public void changed(SequenceDiagramModel model) {
					// Skips the update once the parent is gone, since getDisplay on a disposed
					// widget would throw.
					if (!parent.isDisposed()) {
						// Widget updates are queued on the display with asyncExec, which runs them
						// on the UI thread as SWT requires for widget access.
						parent.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								Point diagramSize = drawer.computeDiagramSize();
								hDiagramSlider.setMaximum(diagramSize.x);
								vDiagramSlider.setMaximum(diagramSize.y);
								updater.fireRedraw();
								Point size = drawer.computeOverviewSize();
								hOverviewSlider.setMaximum(size.x);
								vOverviewSlider.setMaximum(size.y);
							}
						});
					}
				}
			});
		}

		return tab;
	}

	/**
	 * Registers the filter set under the tab caption before the tab exists, then selects the new
	 * tab. The first diagram opened disposes the placeholder, whose dispose listener only removes
	 * its panes because its model is null.
	 */
	private void openNewDiagram(SequenceDiagramModel model, String name) {
		filterManager.registerFilterSet(model.getFilters(), name);

		CTabItem newTab = createTab(tabFolder, name, model);
		tabFolder.setSelection(newTab);
		if (defaultTab != null) {
			defaultTab.dispose();
			defaultTab = null;
		}
		updateStatusLabel();
	}

	/**
	 * Holds what search needs to select an element in one tab and scroll it into the middle of the
	 * diagram pane.
	 */
	private class SequenceDiagramView {

		private SequenceDiagramModel model;
		private SequenceDiagramDrawer drawer;
		private Composite diagramComposite;
		private Slider horizontal;
		private Slider vertical;

		public SequenceDiagramView(SequenceDiagramModel model,
				SequenceDiagramDrawer drawer,
				Composite diagramComposite,
				Slider horizontal, Slider vertical) {
			this.model = model;
			this.drawer = drawer;
			this.diagramComposite = diagramComposite;
			this.horizontal = horizontal;
			this.vertical = vertical;
		}

		public SequenceDiagramModel getModel() {
			return model;
		}

		private void showObject(int objIndex) {
			// Centers the object sideways: a position of 1000 in an 800-wide pane gives selection
			// 600, and positions under half the width clamp to 0.
			int x = drawer.getObjectPosition(objIndex);
			x -= diagramComposite.getSize().x / 2;
			if (x < 0) {
				x = 0;
			}
			horizontal.setSelection(x);
		}

		public void selectAndShowObject(int objIndex) {
			showObject(objIndex);
			drawer.selectObjectByIndex(objIndex);
		}

		public void selectAndShowSequence(int seqIndex) {
			Sequence seq = model.getSequence(seqIndex);
			// Scrolls sideways to the sequence's end object, then centers its y the same way as
			// showObject centers x.
			showObject(seq.getEndIndex());
			int y = drawer.getSequenceY(seqIndex);
			y -= diagramComposite.getSize().y / 2;
			if (y < 0) {
				y = 0;
			}
			vertical.setSelection(y);
			// return and exception sequences select their paired call
			if (seq.getType() == Sequence.RETURN || seq.getType() == Sequence.RETURN_EXCEPTION) {
				seqIndex = seq.getPairSequence().getIndex();
			}
			drawer.selectSequenceByIndex(seqIndex);
		}
	}

	/**
	 * Remembers the index of the last hit, or the sentinel before any hit, separately for objects
	 * and sequences. Calls and returns share one sequence position, so each continues after the
	 * other's last hit.
	 */
	private class TextSearch implements SearchListener {
		private static final int OBJECT_POS_NOSELECT = Integer.MIN_VALUE;
		private int objectPos;
		private int sequencePos;

		public TextSearch() {
			reset();
		}

		public void reset() {
			objectPos = OBJECT_POS_NOSELECT;
			sequencePos = OBJECT_POS_NOSELECT;
		}

		@Override
		public void searchObject(String searchString, boolean useRegex, boolean forward) {
			SequenceDiagramModel model = getActiveModel();
			if (model == null) {
				return;
			}

			if (forward) {
				int searchStartPos;
				// Object indices searched run from 1 to getMaxObjectIndex, so index 0 is never
				// tested.
				if (objectPos < 0) {
					searchStartPos = 1;
				} else {
					searchStartPos = objectPos + 1;
				}

				// When nothing matches, the position stays put and the next search starts from the
				// same place; there is no wrap-around.
				for (int i = searchStartPos; i <= model.getMaxObjectIndex(); i++) {
					SequenceObject obj = model.getObject(i);
					if (matchObject(obj, searchString, useRegex)) {
						getActiveView().selectAndShowObject(obj.getIndex());
						objectPos = i;
						return;
					}
				}
			} else {
				int searchStartPos;
				// With no earlier hit or a position past the end, the backward search starts at
				// the last object; after a hit at 5 it starts at 4.
				if (objectPos == OBJECT_POS_NOSELECT || objectPos > model.getMaxObjectIndex()) {
					searchStartPos = model.getMaxObjectIndex();
				} else {
					searchStartPos = objectPos - 1;
				}
				for (int i = searchStartPos; i >= 1; i--) {
					SequenceObject obj = model.getObject(i);
					if (matchObject(obj, searchString, useRegex)) {
						getActiveView().selectAndShowObject(obj.getIndex());
						objectPos = i;
						break;
					}
				}
			}
		}

		private void searchSequence(String searchString, boolean useRegex, boolean call, boolean forward) {
			SequenceDiagramModel model = getActiveModel();
			if (model == null) {
				return;
			}

			if (forward) {
				int searchStartPos;
				// Sequence indices run from 0 to getSequenceNum minus one, unlike objects, which
				// start at 1.
				if (sequencePos < 0) {
					searchStartPos = 0;
				} else {
					searchStartPos = sequencePos + 1;
				}

				for (int i = searchStartPos; i < model.getSequenceNum(); i++) {
					Sequence seq = model.getSequence(i);
					if (matchSequence(seq, searchString, useRegex, call)) {
						getActiveView().selectAndShowSequence(seq.getIndex());
						sequencePos = i;
						return;
					}
				}
			} else {
				int searchStartPos;
				// Falls back to the last sequence when there is no earlier hit or the kept
				// position lies beyond this model's sequences.
				if (sequencePos == OBJECT_POS_NOSELECT || sequencePos > model.getSequenceNum()) {
					searchStartPos = model.getSequenceNum() - 1;
				} else {
					searchStartPos = sequencePos - 1;
				}
				for (int i = searchStartPos; i >= 0; i--) {
					Sequence seq = model.getSequence(i);
					if (matchSequence(seq, searchString, useRegex, call)) {
						getActiveView().selectAndShowSequence(seq.getIndex());
						sequencePos = i;
						break;
					}
				}
			}
		}

		@Override
		public void searchCall(String searchString, boolean useRegex, boolean forward) {
			searchSequence(searchString, useRegex, true, forward);
		}

		@Override
		public void searchReturn(String searchString, boolean useRegex, boolean forward) {
			searchSequence(searchString, useRegex, false, forward);
		}

		private boolean matchObject(SequenceObject obj, String searchString, boolean useRegex) {
			if (useRegex) {
				// An object matches when its namespace or its class name matches. With useRegex
				// the pattern must match the whole string, since String.matches tests the entire
				// input, and a malformed pattern makes it throw PatternSyntaxException.
				if ((!obj.getNameSpace().matches(searchString)) && (!obj.getClassName().matches(searchString))) {
					return false;
				}
			} else {
				if ((obj.getNameSpace().indexOf(searchString) < 0) && (obj.getClassName().indexOf(searchString) < 0)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Call searches test only CALL sequences by their call label. Return searches test a
		 * RETURN by its return type name and a RETURN_EXCEPTION by its exception name. Other types
		 * and null texts never match.
		 */
		private boolean matchSequence(Sequence seq, String searchString, boolean useRegex, boolean call) {
			String s;
			if (call) {
				if (seq.getType() != Sequence.CALL) {
					return false;
				}
				s = seq.getCallLabel();
			} else {
				if (seq.getType() == Sequence.RETURN) {
					s = seq.getNode().getReturnTypeName();
				} else if (seq.getType() == Sequence.RETURN_EXCEPTION) {
					s = seq.getNode().getExceptionName();
				} else {
					return false;
				}
			}
			if (s == null) {
				return false;
			}
			if ((!useRegex && (s.indexOf(searchString) >= 0))
					|| (useRegex && s.matches(searchString))) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns null when the folder is disposed, nothing is selected or the selected tab is
	 * disposed; the placeholder tab yields a view whose model is null.
	 */
	private SequenceDiagramView getActiveView() {
		if (tabFolder.isDisposed()) {
			return null;
		}
		CTabItem tab = tabFolder.getSelection();
		if (tab == null) {
			return null;
		}
		if (tab.isDisposed()) {
			return null;
		}
		return (SequenceDiagramView)tab.getData(KEY_DIAGRAM_VIEW);
	}

	private SequenceDiagramModel getActiveModel() {
		SequenceDiagramView view = getActiveView();
		if (view == null) {
			return null;
		} else {
			return view.getModel();
		}
	}

	private void updateStatusLabel() {
		SequenceDiagramModel model = getActiveModel();
		if (model != null) {
			statusLabel.setText(model.getFileName());
			statusLabel.getParent().layout();
		} else {
			// The label may already be disposed when a tab's dispose listener calls this during
			// teardown.
			if (!statusLabel.isDisposed()) {
				statusLabel.setText(LABEL_STATUS_OK);
				statusLabel.getParent().layout();
			}
		}
	}

	/**
	 * Opens one tab per call tree key, each with its own FilterSet and with a dominance filter
	 * only when the flag is set. Tree names become captions as they are, so two trees with the
	 * same name give two tabs with one caption.
	 */
	public void loadFile(LogFileName file) {
		TextLogFile logfile = new TextLogFile(file);
		BralazoLog log = new BralazoLog(logfile);
		CallTreeGroup group = log.getCallTrees();
		int[] keys = group.treeKeys();
		for (int i = 0; i < keys.length; i++) {
			FilterSet filters = new FilterSet();
			if (useDominanceFilter) {
				setupDominanceFilters(filters, log);
			}
			SequenceDiagramModel model = new SequenceDiagramModel(log, group.getCallTree(keys[i]), filters);
			openNewDiagram(model, group.getCallTree(keys[i]).getName());
		}
	}

	public void openSearchDialog() {
		searchDialog.open();
	}

	public void openFilterDialog() {
		FilterDialog.open(parent.getShell(), filterManager, new FilterChangeListener() {
			@Override
			public void changed() {
				// Any change made in the dialog renews every open tab's model.
				updateAllTabs();
			}
		});
	}

	/**
	 * Rule numbers 1 to 4 choose a compactor; any other number makes execute do nothing.
	 */
	public ICompactionCommand getCompactionProcess(int ruleNumber) {
		return new CompactionCommand(ruleNumber);
	}

	private class CompactionCommand implements ICompactionCommand {
		private int ruleNumber;

		public CompactionCommand(int ruleNumber) {
			this.ruleNumber = ruleNumber;
		}

		@Override
		public void execute() {
			SequenceDiagramModel model = getActiveModel();
			if (model == null) {
				return;
			}
			// This is a static field, so setting it affects every later comparison made through
			// NodeTreeComparator, not only this run.
			NodeTreeComparator.compareNotEndedNode = true;
			CompactorThread thread;
			switch(ruleNumber) {
			case 1:
				// Cases 1 to 3 run the loop compactor with the named rule; case 4 compacts
				// recursive calls.
				thread = new LoopCompactorThread(new SimpleLoopRule(5), model.getCallTree());
				break;
			case 2:
				thread = new LoopCompactorThread(new ObjectDifferenceLoopRule(5), model.getCallTree());
				break;
			case 3:
				thread = new LoopCompactorThread(new MethodMissingLoopRule(5), model.getCallTree());
				break;
			case 4:
				thread = new RecursiveCallCompactorThread(model.getCallTree());
				break;
			default:
				return;
			}
			thread.addProgressListener(new ProgressListener() {
				@Override
				public void progress(final int value, final int max) {
					// Progress arrives from the compactor thread and is handed to the UI thread
					// with asyncExec; the parent check stops this after the view is gone.
					if (!parent.isDisposed()) {
						Display display = parent.getDisplay();
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								// The first report lays out the status bar and shows the bar; a
								// report with value equal to max, such as 100 of 100, hides it
								// again.
								if (! progress.getVisible()) {
									progress.getParent().layout();
									progress.setVisible(true);
								}
								progress.setMaximum(max);
								progress.setSelection(value);
								if (max == value) {
									progress.setVisible(false);
								}
							}
						});
					}
				}
			});
			// Returns at once; execute does not wait for the compaction to finish.
			thread.start();
		}
	}

	public void sortObjects(int kind) {
		SequenceDiagramModel model = getActiveModel();
		if (model != null) {
			// Only the selected tab is sorted, with the sorter SequenceObjectSorter maps kind to.
			model.setSorter(SequenceObjectSorter.getSorter(kind));
		}
	}

	public IBralazoCommand getDominanceAnalysisCommand() {
		return new DominanceAnalysisCommand();
	}

	private class DominanceAnalysisCommand implements IBralazoCommand {
		@Override
		public void execute() {
			SequenceDiagramModel model = getActiveModel();
			if (model == null) {
				return;
			}
			// Builds the dominance filter from the log's object graph only when the model has none
			// yet, so repeating the command does nothing.
			if (model.getFilters().getDominanceFilter() == null) {
				DominanceFilter filter = new DominanceFilter(
					new DominanceTree(model.getLog().getCallTrees().getObjectGraph()));
				model.getFilters().setDominanceFilter(filter);
				model.renew();
			}
		}
	}

	/**
	 * Adds one object filter per pattern in LIBRARY_FILTER, each with the hidden state as its type
	 * index.
	 */
	private void setupDefaultGlobalFilters() {
		// Library filter
		for (int i = 0; i < LIBRARY_FILTER.length; i++) {
			ObjectFilter f = new ObjectFilter();
			f.setPackageCondition(LIBRARY_FILTER[i]);
			f.setTypeIndex(SequenceObject.STATE_HIDDEN);
			// Every library pattern is added to global filter set 0 and hides what it matches.
			filterManager.getGlobalFilterSet(0).addObjectFilter(f);
		}
	}

	private void setupDominanceFilters(FilterSet filters, BralazoLog log) {
		// Unlike DominanceAnalysisCommand, this takes the dominance tree the log's call trees
		// already provide; loadFile calls it for each new filter set when useDominanceFilter is
		// set.
		filters.setDominanceFilter(new DominanceFilter(log.getCallTrees().getDominanceTree()));
	}
}
