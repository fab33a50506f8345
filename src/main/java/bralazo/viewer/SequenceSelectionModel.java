package bralazo.viewer;

import bralazo.viewer.elements.Called;
import bralazo.viewer.elements.ISequenceElement;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceLoop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What is selected in one diagram: objects by index, rows by index, bars and loops. Every change
 * redraws through the listeners.
 */
public class SequenceSelectionModel {
	private final Set<Integer> objects = new TreeSet<Integer>();
	private final Set<Integer> sequences = new HashSet<Integer>();
	private final Set<Called> calleds = new HashSet<Called>();
	private final Set<SequenceLoop> loops = new HashSet<SequenceLoop>();
	private final List<ViewUpdater> listeners = new ArrayList<ViewUpdater>();
	/** The object last clicked without Shift, where Shift extends from; 0 for none. */
	private int anchor = 0;

	/**
	 * @param model the model whose elements are selected
	 */
	public SequenceSelectionModel(SequenceDiagramModel model) {
	}

	public void addSelectionListener(ViewUpdater listener) {
		listeners.add(listener);
	}

	private void fire() {
		for (ViewUpdater l : listeners) {
			l.fireRedraw();
		}
	}

	private void clear() {
		objects.clear();
		sequences.clear();
		calleds.clear();
		loops.clear();
	}

	public void clearAllSelection() {
		clear();
		fire();
	}

	/**
	 * Selects only the element. A return row selects its call, whose index the drawer tests for both.
	 */
	public void selectElement(ISequenceElement e) {
		clear();
		if (e instanceof Sequence) {
			Sequence seq = (Sequence)e;
			if (seq.getType() == Sequence.RETURN || seq.getType() == Sequence.RETURN_EXCEPTION) {
				seq = seq.getPairSequence();
			}
			sequences.add(seq.getIndex());
		} else if (e instanceof Called) {
			calleds.add((Called)e);
		} else if (e instanceof SequenceLoop) {
			loops.add((SequenceLoop)e);
		}
		fire();
	}

	/**
	 * A plain click selects only the object. Ctrl toggles it and keeps the other objects. Shift
	 * selects the objects from the last clicked one to this one, added to the others with Ctrl.
	 */
	public void selectObject(int index, boolean shift, boolean ctrl) {
		sequences.clear();
		calleds.clear();
		loops.clear();
		if (shift && anchor > 0) {
			if (!ctrl) {
				objects.clear();
			}
			for (int i = Math.min(anchor, index); i <= Math.max(anchor, index); i++) {
				objects.add(i);
			}
		} else {
			if (!ctrl) {
				objects.clear();
			}
			if (!objects.remove(index)) {
				objects.add(index);
			}
			anchor = index;
		}
		fire();
	}

	/**
	 * The selected object indexes, ascending.
	 */
	public int[] getSelectedObjects() {
		int[] result = new int[objects.size()];
		int i = 0;
		for (Integer o : objects) {
			result[i++] = o;
		}
		return result;
	}

	public boolean isSelectedObject(int index) {
		return objects.contains(index);
	}

	public Set<Integer> getSelectedSequenceIndex() {
		return sequences;
	}

	public boolean isSelectedSequence(int index) {
		return sequences.contains(index);
	}

	public Set<Called> getSelectedCalled() {
		return calleds;
	}

	public boolean isSelectedCalled(Called called) {
		return calleds.contains(called);
	}

	public Set<SequenceLoop> getSelectedLoops() {
		return loops;
	}
}
