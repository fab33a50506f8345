package bralazo.viewer.elements;

import bralazo.calltree.LoopNode;

/**
 * The rows one loop (folded) or one of its iterations (unfolded) spans.
 */
public class SequenceLoop implements ISequenceElement{
	private final LoopNode node;
	private final int start;
	private final int end;
	private final SequenceObject parent;
	private final int depth;

	public SequenceLoop( LoopNode node, int start, int end, SequenceObject parent, int depth ){
		this.node = node;
		this.start = start;
		this.end = end;
		this.parent = parent;
		this.depth = depth;
	}

	public int getStart(){
		return start;
	}

	public int getEnd(){
		return end;
	}

	/** The object whose bar holds the loop; null at top level. */
	public SequenceObject getParentObject(){
		return parent;
	}

	/** 1 for an outermost loop. */
	public int getDepth(){
		return depth;
	}

	public LoopNode getNode(){
		return node;
	}
}
