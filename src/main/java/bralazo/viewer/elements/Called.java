package bralazo.viewer.elements;

/**
 * One activation bar of an object, from the row of its call to the row of its return.
 */
public class Called implements ISequenceElement{
	private final Sequence call;
	private final int start;
	private final int end;
	private final int level;

	public Called( SequenceObject object, Sequence call, Sequence ret, int start, int end, int level ){
		this.call = call;
		this.start = start;
		this.end = end;
		this.level = level;
	}

	public int getStart(){
		return start;
	}

	public int getEnd(){
		return end;
	}

	/** 0 for an outermost bar, one more for each bar it is nested in. */
	public int getLevel(){
		return level;
	}

	public Sequence getCallSequence(){
		return call;
	}
}
