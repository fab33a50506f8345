package bralazo.viewer.elements;

import java.awt.Insets;

/**
 * The geometry of the sequence diagram. Objects sit in slots of one object width plus one object
 * space (120 px), each space right of its box. Slot 0, left of object 1, holds the outside
 * caller's lifeline, so top-level calls and their labels show; the overview maps slot i to i too.
 * Row i sits at y = (i + 1) * sequence space, as in the overview.
 */
public class SequenceDiagramAdjuster {
	private float fontSize;
	private final Insets margin = new Insets(5, 5, 5, 5);
	private final int objectWidth = 80;
	// The header box is at least 40 px high.
	private final int objectHeight = 40;
	private final int objectSpace = 40;
	private final int sequenceSpace = 20;
	private final int calledWidth = 10;
	private final int arrowPointSize = 3;

	public void setFontSize(float size) {
		fontSize = size;
	}

	public float getFontSize() {
		return fontSize;
	}

	public Insets getMargin() {
		return margin;
	}

	public int getObjectWidth() {
		return objectWidth;
	}

	public int getObjectHeight() {
		return objectHeight;
	}

	public int getObjectSpace() {
		return objectSpace;
	}

	public int getSequenceSpace() {
		return sequenceSpace;
	}

	public int getCalledWidth() {
		return calledWidth;
	}

	public int getArrowPointSize() {
		return arrowPointSize;
	}

	/**
	 * The left edge of object i's box.
	 */
	public int getXPosFromObjectIndex(int index) {
		return margin.left + index * (objectWidth + objectSpace);
	}

	/**
	 * The x of object i's lifeline, the centre of its box.
	 */
	public int getObjectLineXPos(int index) {
		return getXPosFromObjectIndex(index) + objectWidth / 2;
	}

	/**
	 * The slot holding x: a box and the space right of it. A point on a box and the same point plus
	 * one object space give the same index; a point in a space and that point plus one space do not.
	 * Slot 0 and left of the margin give 0 or less.
	 */
	public int getObjectIndexFromCursorPos(int x) {
		return Math.floorDiv(x - margin.left, objectWidth + objectSpace);
	}

	public int getYPosFromSequenceIndex(int index) {
		return (index + 1) * sequenceSpace;
	}

	/**
	 * The last row at or above y; -1 above the first row.
	 */
	public int getSequenceIndexFromCursorPos(int y) {
		return Math.floorDiv(y, sequenceSpace) - 1;
	}
}
