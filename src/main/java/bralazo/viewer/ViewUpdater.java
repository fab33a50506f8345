package bralazo.viewer;

import org.eclipse.swt.widgets.Composite;

/**
 * Redraws the panes of one diagram together.
 */
public class ViewUpdater {
	private final Composite[] panes;

	public ViewUpdater(Composite[] panes) {
		this.panes = panes;
	}

	public void fireRedraw() {
		for (Composite pane : panes) {
			if (!pane.isDisposed()) {
				pane.redraw();
			}
		}
	}
}
