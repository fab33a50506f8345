package bralazo.viewer;

import bralazo.viewer.elements.ISequenceElement;
import bralazo.viewer.elements.SelectableElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The hit areas of the last drawing, in drawing order.
 */
public class SelectableItems {
	private final List<SelectableElement> items = new ArrayList<SelectableElement>();

	public void addItems(List<SelectableElement> list) {
		items.addAll(list);
	}

	/**
	 * The element whose area holds the point; the last added wins, as it was drawn on top. Null when
	 * none does.
	 */
	public ISequenceElement findElement(int x, int y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).contains(x, y)) {
				return items.get(i).getElement();
			}
		}
		return null;
	}
}
