package bralazo.viewer.elements;

import bralazo.calltree.CallNode;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * this object represents the object appears on the sequence diagram.
 */
public class SequenceObject implements ISequenceElement{
	
	public static final int STATE_VISIBLE = 0;
	public static final int STATE_HIDDEN  = 1;
	public static final int STATE_DELETED = 2;

	private int state;
	private int index;
	
	private int madeIndex;
	private int lastUsedIndex;

	private int appearanceNum;
	
	private NameSet className;
	private TIntHashSet ids = new TIntHashSet();
    private int[] idarray = null;
	
	private List<Called> calledList = new ArrayList<Called>();
	
	private final Stack<Integer> callStack         = new Stack<Integer>();
	private final List<Sequence> calledSequences   = new LinkedList<Sequence>();
	private final List<Sequence> callSequences     = new LinkedList<Sequence>();
	
	private boolean renewable = true;

	private List<SequenceObject> children = null;

	public SequenceObject(){
		state = STATE_VISIBLE;
		className = new NameSet();
	}
	
	/**
	 * Sets this object name such as package and class name.
	 * 
	 * @param signature the package and class name combined method signature.
	 *        e.g., java.util.AbstractCollection isEmpty()Z
	 */
	public void addClassName( String signature ){
		
		// The signature must contain a space, otherwise args[1] throws. When renewable is false
		// the signature is ignored.
		if( renewable ){
			String[] args = signature.split(" ");
			className.addName(args[0], args[1]);
		}
	}

	public SequenceObject(CallNode call){
		this();
		className.addName(call.getPackageName(), call.getClassName());
		for( Integer i : call.getId() ) ids.add(i);
	}

	public void setIndex(int index){
		this.index = index;
	}

    /**
     * Every change to ids must call this so getIdList and getObjectIDLabels rebuild their cached
     * values.
     */
    private void updated(){
        idarray = null;
        label = null;
    }

	public int getIndex(){
		return index;
	}
	
	/**
	 * add objectid to this object
	 * 
	 * @param i objectid
	 */
	public void addId( int i ){
		ids.add(i);
        updated();
	}
	
	public void addId( Integer i ){
		ids.add(i.intValue());
        updated();
	}
	
	public void addIds( int[] ids ){
		this.ids.addAll(ids);
        updated();
	}
	
	public void addIds( Set<Integer> ids ){
		for( Integer i : ids ) this.ids.add(i);
        updated();
	}
	
    public final static String CLASS_OBJECT_LABEL = "<CLASS>";

	public boolean isStaticObject(){
		// A static object has exactly one id, equal to 0.
		if( getIdList().length == 1 && getIdList()[0] == 0 ){
			return true;
		}
		return false;
	}

	/**
	 * Requires at least one id. The array is sorted ascending, so index 0 holds the smallest id.
	 */
	public boolean containsStaticObject(){
		if( getIdList()[0] == 0 ) return true;
		return false;
	}

	/**
	 * Gets all attached objectids to this object.
	 * 
	 * @return objectid list
	 */
	public int[] getIdList(){

        // The sorted array is cached and the same array is returned each time, so callers share
        // it.
        if( idarray == null ){
            idarray = ids.toArray();
            Arrays.sort(idarray);
        }

		return idarray;
	}
	
	/**
	 * Gets class name of this object
	 * 
	 * @return class name
	 */
	public String getClassName(){
		return className.getClassName();
	}

	/**
	 * Gets package name of this object
	 * 
	 * @return package name
	 */
	public String getNameSpace(){
		return className.getNamespace();
	}
	
	/**
	 * Records a call arriving at this object.
	 * 
	 * @param seq the call sequence
	 * @param start the index where the call starts
	 */
	public void call(Sequence seq, int start){
		// Each call pushes its start index, and the matching ret pops it. The stack depth is the
		// object's call level.
		callStack.push(start);
		calledSequences.add(seq);
	}
	
	/**
	 * Records the return of the latest call to this object.
	 * 
	 * @param seq
	 * @param end
	 */
	public void ret( Sequence seq, int end ){
		// Must follow a matching call; an empty stack throws EmptyStackException.
		int start = callStack.pop();

		// Depth is taken after the pop, so a return from an outermost call records 0.
		calledList.add(new Called(this, seq.getPairSequence(), seq, start, end, callStack.size()));
		calledSequences.add(seq);
	}
	
	/**
	 * Adds call sequence to this object. 
	 * 
	 * @param seq
	 */
	public void addCallSequence(Sequence seq){
		callSequences.add(seq);
	}
	
	/**
	 * Gets the number of return calling.
	 * 
	 * @see SequenceObject#getCalled(int)
	 * @return the number of return calling.
	 */
	public int getCalledNum(){
		return calledList.size();
	}
	
	/**
	 * Gets return calling information
	 *
	 *
	 * @see SequenceObject#getCalledNum()
	 * @param  index
	 */
	public Called getCalled(int index){
		return calledList.get(index);
	}
	
	/**
	 * Gets the calling level of this object.
	 * 
	 * @return level
	 */
	public int getLevel(){
		return callStack.size();
	}
	
	public void make(int index){
		this.madeIndex = index;
	}
	
	public int getMadeIndex(){
		return madeIndex;
	}
	
	public void used( int index ){
		this.lastUsedIndex = index;
	}
	
	public int getLastUsedIndex(){
		return lastUsedIndex;
	}
	
	public int getAppearanceNum(){
		return appearanceNum;
	}

	/**
	 * Visible at every index up to and including lastUsedIndex; there is no lower bound.
	 */
	public boolean isVisible(int index){
		if( index > lastUsedIndex ) return false;
		return true;
	}
	
	public boolean isActive(int start, int end){
		
		// True when the lifetime madeIndex..lastUsedIndex overlaps start..end. With made 2, last
		// 10 and range 4..6, only the third clause holds.
		if( ( start <= madeIndex && madeIndex <= end )
		 || ( start <= lastUsedIndex && lastUsedIndex <= end )
		 || ( madeIndex < start && end < lastUsedIndex )
		){
			return true;
		}
		
		return false;
	}

	/**
	 * Sets the index showed in the top of the node.
	 * 
	 * @param i
	 */
	public void setAppearanceIndex( int i ){
		// Also overwrites index.
		this.appearanceNum = i;
		this.index = i;
	}
	
	public void setVisibleState( int state ){
		this.state = state;
	}
	
	public boolean isHidden(){
		if( state == STATE_HIDDEN ) return true;
		return false;
	}

	public boolean isDeleted(){
		if( state == STATE_DELETED ) return true;
		return false;
	}

	private List<String> label;

	/**
	 * The smaller state wins, so a visible part (0) keeps the merged object visible. addIds clears
	 * the cached ids and labels.
	 */
	public void merge(SequenceObject another){
		if( children == null ) children = new ArrayList<SequenceObject>();
		children.add(another);
		addIds(another.getIdList());
		className.merge(another.className);

		if( state > another.state ) state = another.state;
	}
	public boolean isUnified(){
		// Needs two or more merged children; a single merge is not enough.
		if( children != null && children.size() > 1 ) return true;
		return false;
	}

	public List<SequenceObject> getUnifiedObjects(){
		return children;
	}

	public String getObjectCountString(){
		return "(" + Integer.toString(getIdList().length) + " objects)";
	}
	
	/**
	 * Runs of consecutive ids are collapsed, so {1,2,3,7,9,10} gives "1-3", "7", "9-10". A lone id
	 * 0 gives CLASS_OBJECT_LABEL. Requires at least one id.
	 */
	public List<String> getObjectIDLabels(){
		
		if( label == null ){
			label = new ArrayList<String>();
			int[] idlist = getIdList();
	
			if( idlist.length != 1 ){
				Arrays.sort(idlist);
				int start = idlist[0];
				
				int last = start;
	
				for( int i = 1; i < idlist.length; i++){
					if( last + 1 == idlist[i] ){
						last = idlist[i];
					}else{
						label.add(createLabel(start, last));
						start = idlist[i];
						last  = idlist[i];
					}
				}
				
				label.add(createLabel(start, last));
			}else{
				if( idlist[0] == 0 ){
					label.add(CLASS_OBJECT_LABEL);
				}else{
					label.add(Integer.toString(idlist[0]));
				}
			}
		}

		return label;
	}
	
	private String createLabel( int start, int last ){
		
		if( start == last ){
			return Integer.toString(start);
		}else{
			return Integer.toString(start) + "-" + Integer.toString(last);
		}
	}
}
