package bralazo.viewer;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.log.BralazoLog;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceBlock;
import bralazo.viewer.elements.SequenceLoop;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.FilterChangeListener;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.MethodFilter;
import bralazo.viewer.filter.ObjectUnificationFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows (sequences) and columns (objects) of one call tree under a tab's filters. Objects are
 * numbered 1..getMaxObjectIndex(); index 0 is the outside caller of top-level calls. Renews when
 * the tree or the filters change.
 */
public class SequenceDiagramModel {
	private final BralazoLog log;
	private final CallTree tree;
	private final FilterSet filters;
	private final List<ModelChangeListener> listeners = new ArrayList<ModelChangeListener>();
	private SequenceObjectSorter sorter = null;
	/** Replaced as a whole by renew(), so a reader never sees a half-built diagram. */
	private Diagram diagram;

	private final Runnable treeListener = new Runnable() {
		public void run() {
			renew();
		}
	};
	private final FilterChangeListener filterListener = new FilterChangeListener() {
		public void changed() {
			renew();
		}
	};

	public SequenceDiagramModel(BralazoLog log, CallTree tree, FilterSet filters) {
		this.log = log;
		this.tree = tree;
		this.filters = filters;
		tree.addDataChangeListener(treeListener);
		filters.addChangeListener(filterListener);
		renew();
	}

	public BralazoLog getLog() {
		return log;
	}

	public CallTree getCallTree() {
		return tree;
	}

	public FilterSet getFilters() {
		return filters;
	}

	public String getFileName() {
		return log.getFileName();
	}

	public void addModelChangeListener(ModelChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Rebuilds everything from the tree and the filters on the caller's thread, telling the
	 * listeners before and after.
	 */
	public void renew() {
		synchronized (this) {
			for (ModelChangeListener l : new ArrayList<ModelChangeListener>(listeners)) {
				l.changing(this);
			}
			Diagram d = new Diagram();
			d.build();
			diagram = d;
			for (ModelChangeListener l : new ArrayList<ModelChangeListener>(listeners)) {
				l.changed(this);
			}
		}
	}

	/** Stops listening to the tree and the filters. */
	public void dispose() {
		tree.removeDataChangeListener(treeListener);
		filters.removeChangeListener(filterListener);
	}

	public void setSorter(SequenceObjectSorter sorter) {
		this.sorter = sorter;
		renew();
	}

	public int getMaxObjectIndex() {
		return diagram.objects.size() - 1;
	}

	/** Index 0, the outside caller, gives null. */
	public SequenceObject getObject(int index) {
		return diagram.objects.get(index);
	}

	public int getSequenceNum() {
		return diagram.sequences.size();
	}

	public Sequence getSequence(int index) {
		return diagram.sequences.get(index);
	}

	public int getLoopNum() {
		return diagram.loops.size();
	}

	/** Inner loops come before the loops holding them. */
	public SequenceLoop getLoop(int index) {
		return diagram.loops.get(index);
	}

	public int getMaxLoopDepth() {
		return diagram.maxLoopDepth;
	}

	public int getBlockNum() {
		return diagram.blocks.size();
	}

	public SequenceBlock getBlock(int index) {
		return diagram.blocks.get(index);
	}

	/** One build of the diagram. */
	private class Diagram {
		final List<SequenceObject> objects = new ArrayList<SequenceObject>();
		final List<Sequence> sequences = new ArrayList<Sequence>();
		final List<SequenceLoop> loops = new ArrayList<SequenceLoop>();
		final List<SequenceBlock> blocks = new ArrayList<SequenceBlock>();
		int maxLoopDepth = 0;

		/** One object per id set, or per class for static calls (id 0), in order of appearance. */
		private final Map<String, SequenceObject> parts = new LinkedHashMap<String, SequenceObject>();
		/** The column object of each part: itself, or the object it was unified into. */
		private final Map<SequenceObject, SequenceObject> columns = new HashMap<SequenceObject, SequenceObject>();
		/** The column objects that take part in rows, in order of first appearance. */
		private final Set<SequenceObject> shown = new LinkedHashSet<SequenceObject>();

		void build() {
			collect(tree.getTopNodeList());
			unify();
			walk(tree.getTopNodeList(), null, Collections.<Sequence>emptyList(), 0);

			List<SequenceObject> list = new ArrayList<SequenceObject>(shown);
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setAppearanceIndex(i + 1);
			}
			if (sorter != null) {
				Collections.sort(list, sorter);
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setIndex(i + 1);
				}
			}
			objects.add(null);
			objects.addAll(list);
		}

		private String key(CallNode node) {
			if (node.getId().size() == 1 && node.getId().contains(0)) {
				return "class " + node.getFullClassName();
			}
			return node.getId().toString();
		}

		private SequenceObject objectOf(CallNode node) {
			return columns.get(parts.get(key(node)));
		}

		/** Makes the object of every call the tree shows. */
		private void collect(Iterable<Node> nodes) {
			for (Node node : nodes) {
				if (node instanceof CallNode && !parts.containsKey(key((CallNode)node))) {
					parts.put(key((CallNode)node), new SequenceObject((CallNode)node));
				}
				collect(node.getChildren());
			}
		}

		/**
		 * Sets each object's state, then merges the objects (two or more) each unification filter
		 * matches (an object merged by an earlier filter stays there) into one object whose state
		 * is the smallest of theirs, so a visible part keeps it visible.
		 */
		private void unify() {
			List<SequenceObject> free = new ArrayList<SequenceObject>(parts.values());
			for (SequenceObject o : free) {
				o.setVisibleState(filters.getObjectState(o));
				columns.put(o, o);
			}
			for (ObjectUnificationFilter f : filters.getActiveUnificationFilters()) {
				Collection<SequenceObject> matched = f.match(free);
				if (matched.size() > 1) {
					SequenceObject unified = new SequenceObject();
					unified.setVisibleState(SequenceObject.STATE_DELETED);
					for (SequenceObject o : matched) {
						unified.merge(o);
						columns.put(o, unified);
					}
					free.removeAll(matched);
				}
			}
		}

		private Sequence add(CallNode node, SequenceObject start, SequenceObject end, int type) {
			int index = sequences.size();
			Sequence s = new Sequence(node, start, end, type, index);
			sequences.add(s);
			touch(start, index);
			touch(end, index);
			return s;
		}

		private void touch(SequenceObject o, int index) {
			if (o == null) return;
			if (shown.add(o)) o.make(index);
			o.used(index);
		}

		/**
		 * @param caller the shown object the calls come from (null at top level)
		 * @param path the hidden calls between caller and these nodes
		 * @param depth the number of loops around these nodes
		 */
		private void walk(List<Node> nodes, SequenceObject caller, List<Sequence> path, int depth) {
			for (Node node : nodes) {
				if (node instanceof CallNode) {
					call((CallNode)node, caller, path, depth);
				} else if (node instanceof LoopNode) {
					LoopNode loop = (LoopNode)node;
					// Folded: the kept iteration once; unfolded: every original iteration.
					List<List<Node>> runs = loop.isFold()
						? Collections.<List<Node>>singletonList(loop.getChildren()) : loop.getIterations();
					for (List<Node> run : runs) {
						int start = sequences.size();
						walk(run, caller, path, depth + 1);
						if (sequences.size() > start) {
							loops.add(new SequenceLoop(loop, start, sequences.size() - 1, caller, depth + 1));
							maxLoopDepth = Math.max(maxLoopDepth, depth + 1);
						}
					}
				} else if (node instanceof BlockNode) {
					int start = sequences.size();
					CallNode first = firstCall(node);
					if (!node.isBehind()) {
						walk(node.getChildren(), caller, path, depth);
					} else if (first != null) {
						Node last = node.getChildren().get(node.getChildren().size() - 1);
						block(first, caller != null ? caller : objectOf(first),
							last instanceof CallNode && ((CallNode)last).getExitMode() == CallNode.EXIT_EXCEPTION);
					}
					if (sequences.size() > start) {
						blocks.add(new SequenceBlock((BlockNode)node,
							new ArrayList<Sequence>(sequences.subList(start, sequences.size()))));
					}
				}
			}
		}

		private void call(CallNode node, SequenceObject caller, List<Sequence> path, int depth) {
			SequenceObject callee = objectOf(node);
			if (callee.isDeleted()) return;

			// Made before callee.call(), so it copies the caller's level and the callee's level
			// before this call; the method filters test it.
			Sequence call = new Sequence(node, caller, callee, Sequence.CALL, sequences.size());
			int state = filters.getMethodState(call);
			if (state == MethodFilter.TYPE_DELETE) return;
			if (state == MethodFilter.TYPE_HIDE || callee.isHidden()) {
				List<Sequence> hidden = new ArrayList<Sequence>(path);
				hidden.add(call);
				walk(node.getChildren(), caller, hidden, depth);
				return;
			}
			boolean exception = node.getExitMode() == CallNode.EXIT_EXCEPTION;
			if (state == MethodFilter.TYPE_FOLD) {
				block(node, caller != null ? caller : callee, exception);
				return;
			}

			call = add(node, caller, callee, Sequence.CALL);
			call.setBranch(node.isBranch());
			call.setIndirectSequence(path);
			callee.call(call, call.getIndex());
			if (!node.isBehind()) {
				walk(node.getChildren(), callee, Collections.<Sequence>emptyList(), depth);
			}
			if (node.isEnded()) {
				// Made before callee.ret(), which reads its pair.
				Sequence ret = add(node, callee, caller, exception ? Sequence.RETURN_EXCEPTION : Sequence.RETURN);
				ret.setPairSequence(call);
				ret.setIndirectSequence(path);
				callee.ret(ret, ret.getIndex());
			} else {
				// A call that never returned is paired with itself; its bar ends at the last row
				// under it.
				call.setPairSequence(call);
				callee.ret(call, sequences.size() - 1);
			}
		}

		/**
		 * A BLOCK and a RETURN_BLOCK row on the owner's lifeline (the caller's, or at top level
		 * the called object's), labelled with the node's method.
		 */
		private void block(CallNode node, SequenceObject owner, boolean exception) {
			Sequence start = add(node, owner, owner, Sequence.BLOCK);
			add(node, owner, owner, exception ? Sequence.RETURN_BLOCK_EXCEPTION : Sequence.RETURN_BLOCK)
				.setPairSequence(start);
		}

		private CallNode firstCall(Node node) {
			for (Node c : node.getChildren()) {
				if (c instanceof CallNode) return (CallNode)c;
				CallNode first = firstCall(c);
				if (first != null) return first;
			}
			return null;
		}
	}
}
