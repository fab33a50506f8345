package bralazo.viewer.elements;

import java.awt.Rectangle;

/**
 * One hit area of a drawn element. The kind names the drawer's layer (1 message, 2 bar, 3 loop);
 * the hit test needs only the area.
 */
public class SelectableElement {
	private final Rectangle area;
	private final ISequenceElement element;

	public SelectableElement(Rectangle area, ISequenceElement element, int kind) {
		// A right-to-left arrow comes with a negative width; the area is the span between both ends.
		if (area.width < 0) {
			area = new Rectangle(area.x + area.width, area.y, -area.width, area.height);
		}
		this.area = area;
		this.element = element;
	}

	public boolean contains(int x, int y) {
		return area.contains(x, y);
	}

	public ISequenceElement getElement() {
		return element;
	}
}
