package bralazo.viewer;

import bralazo.viewer.elements.SequenceObject;

import java.util.Comparator;

/**
 * Orders the columns. The model sorts the columns, numbered in order of first appearance, with a
 * stable sort, so equal names keep that order.
 */
public abstract class SequenceObjectSorter implements Comparator<SequenceObject> {
	/**
	 * @param kind 0 order of first appearance, 1 class name, 2 namespace then class name
	 */
	public static SequenceObjectSorter getSorter(int kind) {
		switch (kind) {
		case 1:
			return new SequenceObjectSorter() {
				public int compare(SequenceObject a, SequenceObject b) {
					return a.getClassName().compareTo(b.getClassName());
				}
			};
		case 2:
			return new SequenceObjectSorter() {
				public int compare(SequenceObject a, SequenceObject b) {
					int c = a.getNameSpace().compareTo(b.getNameSpace());
					return c != 0 ? c : a.getClassName().compareTo(b.getClassName());
				}
			};
		default:
			return new SequenceObjectSorter() {
				public int compare(SequenceObject a, SequenceObject b) {
					return Integer.compare(a.getAppearanceNum(), b.getAppearanceNum());
				}
			};
		}
	}
}
