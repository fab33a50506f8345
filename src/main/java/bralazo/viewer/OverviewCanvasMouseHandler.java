/*
 * Turns first-button presses and drags in the overview pane into scrolling of the main diagram.
 * For each such event, the point is shifted by the overview's own slider positions, mapped through
 * the drawer to a diagram position, and written to the diagram's sliders. The view updater is then
 * asked to redraw.
 */
package bralazo.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

/**
 * Pressing the first button in the overview, or dragging with it held, scrolls the diagram to the
 * place under the pointer.
 */
public class OverviewCanvasMouseHandler implements MouseListener, MouseMoveListener {
	private final Slider hDiagram;
	private final Slider vDiagram;
	private final Slider hOverview;
	private final Slider vOverview;
	private final SequenceDiagramDrawer drawer;
	private final ViewUpdater updater;

	/**
	 * @param overviewComposite the overview pane, the source of the events
	 */
	public OverviewCanvasMouseHandler(Slider hDiagram, Slider vDiagram, Composite overviewComposite,
			Slider hOverview, Slider vOverview, SequenceDiagramDrawer drawer, ViewUpdater updater) {
		this.hDiagram = hDiagram;
		this.vDiagram = vDiagram;
		this.hOverview = hOverview;
		this.vOverview = vOverview;
		this.drawer = drawer;
		this.updater = updater;
	}

	private void scrollTo(int x, int y) {
		// The event point is relative to the visible part of the overview, so the overview
		// sliders' selections are added first; with the overview scrolled 40 right, x 10 becomes
		// 50.
		Point p = drawer.getPositionFromOverview(x + hOverview.getSelection(), y + vOverview.getSelection());
		hDiagram.setSelection(p.x);
		vDiagram.setSelection(p.y);
		updater.fireRedraw();
	}

	@Override
	public void mouseDown(MouseEvent e) {
		if (e.button == 1) {
			scrollTo(e.x, e.y);
		}
	}

	@Override
	public void mouseMove(MouseEvent e) {
		// A drag counts only while the BUTTON1 bit is set in stateMask; moves with the button up
		// are ignored.
		if ((e.stateMask & SWT.BUTTON1) != 0) {
			scrollTo(e.x, e.y);
		}
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}
}
