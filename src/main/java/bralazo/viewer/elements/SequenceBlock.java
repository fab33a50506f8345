package bralazo.viewer.elements;

import bralazo.calltree.BlockNode;

import java.util.List;

/**
 * The rows a block node gives.
 */
public class SequenceBlock implements ISequenceElement{
	private final BlockNode node;
	private final List<Sequence> sequences;

	/**
	 * @param sequences the rows, in order; at least one
	 */
	public SequenceBlock( BlockNode node, List<Sequence> sequences ){
		this.node = node;
		this.sequences = sequences;
	}

	public BlockNode getBlockNode(){
		return node;
	}

	public int getStartIndex(){
		return sequences.get(0).getIndex();
	}

	public int getEndIndex(){
		return sequences.get(sequences.size() - 1).getIndex();
	}

	public List<Sequence> getSequenceList(){
		return sequences;
	}
}
