package bralazo.viewer.elements;

import bralazo.calltree.CallNode;

import java.util.List;

/**
 * One arrow or block on the sequence diagram, drawn at position index from the start object to the
 * end object, with type taken from the constants above.
 */
public class Sequence implements ISequenceElement{

	public static final int CALL   = 0; /** This value indicates the sequence of forward-arrow **/
	public static final int RETURN = 1; /** This value indicates the sequence of return-arrow **/
	public static final int NULL   = 2;	/** This value indicates empty sequence of whose start and end are same index **/
	public static final int BLOCK  = 3; /** This value indicates the sequence represented by the block.**/
	public static final int RETURN_BLOCK = 4; /** This value indicates the sequence represented by the block with return lines. **/
	public static final int RETURN_EXCEPTION = 5; /** this value indicates the sequence represented by the return lines due to Exception */
	public static final int RETURN_BLOCK_EXCEPTION = 6; /** this value indicates the sequence represented by the block with return lines due to Exception */

	private SequenceObject start;		/** the object which sends this call **/
	private SequenceObject end;			/** the object which receives this call **/
	private Sequence     pair = null;

	private CallNode     node; 		/** the information of the call **/

	private int type;	     		/** the type of this call. @see Sequence#CALL, Sequence#RETURN, Sequence#NULL (Sequence.CALL, Sequence.RETURN, Sequence.NULL) **/
	private int startLevel;         /** the call level of the start object. If start is null, this value stays 0. **/
	private int endLevel;           /** the call level of the end object. If end is null, this value stays 0. **/

	private int index;              /** the sequence index */

	private boolean isBranch = false;
	private List<Sequence> indirectCalls = null;

	private static final String BRANCH_MARK = "? ";

	public Sequence(CallNode node, SequenceObject start, SequenceObject end, int type, int index){
		this.start = start;
		this.end   = end;
		this.node  = node;
		this.type  = type;

		// Levels are copied from each object's call-stack depth at construction, so later calls
		// and returns on those objects do not change them; a null endpoint leaves 0.
		if( start != null ) this.startLevel = start.getLevel();
		if( end   != null ) this.endLevel   = end.getLevel();

		this.index = index;
	}

	public SequenceObject getStart(){
		return start;
	}

	public SequenceObject getEnd(){
		return end;
	}

	public int getIndex(){
		return index;
	}

    /**
     * Links both ways: after a.setPairSequence(b), a's partner is b and b's partner is a. The
     * argument must not be null.
     */
    public void setPairSequence( Sequence pair ){
        this.pair = pair;
        pair.pair = this;
    }

    public Sequence getPairSequence(){
        return pair;
    }

	/**
	 * A null start gives 0, which looks the same as an object at index 0.
	 */
	public int getStartIndex(){
		if( getStart() == null ) return 0;

		return getStart().getIndex();
	}

	public int getEndIndex(){
		if( getEnd() == null ) return 0;

		return getEnd().getIndex();
	}

	public CallNode getNode(){
		return node;
	}

	public int getType(){
		return type;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public int getEndLevel() {
		return endLevel;
	}

	public void setBranch( boolean bool ){
		isBranch = bool;
	}

	public boolean isBranch(){
		return isBranch;
	}

	public void setRecursive( boolean bool ){
	}

	public void setIndirectSequence( List<Sequence> indirect ){
		indirectCalls = indirect;
	}

	/**
	 * True only when a non-empty list has been set; null and empty both count as direct.
	 */
	public boolean isIndirect(){
		if( indirectCalls == null || indirectCalls.size() <= 0 ) return false;
		return true;
	}

	/**
	 * For call index 3, method put and argument types String and Object, this gives "3:
	 * put(String,Object)", or "? 3: put(String,Object)" for a branch.
	 */
	public String getCallLabel(){

		StringBuilder buffer = new StringBuilder();

		buffer.append((getNode().getCallIndex()) + ": " + getNode().getMethodName() + "(");

		String[] args = getNode().getSimpleArgumentTypeNames();
		if( args != null ){
			int j;
			for( j = 0; j < args.length; j++ ){
				buffer.append(args[j] + ",");
			}
			// Drops the trailing comma only if at least one argument was added; with no arguments
			// the label ends in "()".
			if( j > 0 ){
				buffer.deleteCharAt(buffer.length() - 1);
			}
		}

		buffer.append(")");

		if( isBranch() ){
			buffer.insert(0, BRANCH_MARK);
		}
		return buffer.toString();
	}
}
