package bralazo.viewer.filter;

import bralazo.viewer.elements.Sequence;

/** This class represents a filter which is defined by the method name. */
public class MethodFilter extends AbstractFilter {

    /** A constant for the 'show' type filter definition. */
    public static final int TYPE_SHOW = 0;

    /** A constant for the 'fold' type filter definition. */
    public static final int TYPE_FOLD = 1;

    /** A constant for the 'hide' type filter definition. */
    public static final int TYPE_HIDE = 2;

    /** A constant for the 'delete' type filter definition. */
    public static final int TYPE_DELETE = 3;

    /** The type of this filter expression. */
    private int type;

    /** String pattern for method name matching. */
    private String methodCondition;

    /** String pattern for timestamp matching. */
    private String timestampCondition;

    /**
     * The matcher is rebuilt in each setter so it always reflects the stored condition.
     */
    private StringMatcher methodMatcher;

    private IDMatcher timestampMatcher;

    /**
     * Both conditions start out empty.
     */
    public MethodFilter() {
        setMethodCondition("");
        setTimestampCondition("");
    }

    /**
     * Set the method name matching condition.
     */
    public void setMethodCondition(String methodCondition) {
        this.methodCondition = methodCondition;
        methodMatcher = new StringMatcher(methodCondition);
    }

    /**
     * @return the string representing method name matching condition.
     */
    public String getMethodCondition() {
        return methodCondition;
    }

    /**
     * Set the timestamp matching condition.
     */
    public void setTimestampCondition(String timestampCondition) {
        this.timestampCondition = timestampCondition.trim();
        timestampMatcher = new IDMatcher(timestampCondition);
    }

    /**
     * @return the string representing the timestamp condition.
     */
    public String getTimestampCondition() {
        return timestampCondition;
    }

    /**
     * Check if the specified timestamp is matched or not.
     */
    public boolean matchTimestamp(int timestamp) {
        return timestampMatcher.match(timestamp);
    }

    /*
     * (non-Javadoc)
     * @see bralazo.viewer.filter.AbstractFilter#getTypeIndex()
     */
    public int getTypeIndex() {
        // The type index shown in the table and the visible state are the same value.
        return getVisibleState();
    }

    /*
     * (non-Javadoc)
     * @see bralazo.viewer.filter.AbstractFilter#setTypeIndex()
     */
    public void setTypeIndex(int value) {
        setVisibleState(value);
    }

    /**
     * @return the visible state of the matched sequence.
     */
    public int getVisibleState() {
        return type;
    }

    /**
     * Set the visible state of the matched sequence.
     */
    public void setVisibleState(int value) {
        this.type = value;
    }

    /**
     * Check if the specified method name {@code methodName} is matched or not.
     * @return {@code true} if matched or {@code false} if not.
     */
    public boolean matchMethod(String methodName) {
        return methodMatcher.match(methodName);
    }

    /**
     * Check if the specified sequence data {@code seq} is matched or not.
     * Only call sequences are checked.
     */
    public boolean match(Sequence seq) {
        // The checks run in order and stop at the first failure. The call index is what gets
        // tested against the timestamp condition, and the object IDs come from the sequence's end.
        if (seq.getType() == Sequence.CALL &&
            matchTimestamp(seq.getNode().getCallIndex()) &&
            matchPackage(seq.getNode().getMethod().getBelongClass().getNameSpace()) &&
            matchClass(seq.getNode().getMethod().getBelongClass().getName()) &&
            matchObject(seq.getEnd().getIdList()) &&
            matchMethod(seq.getNode().getMethod().getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Make a copy of this object.
     */
    public MethodFilter copy() {
        MethodFilter clone = new MethodFilter();
        copyAttributesTo(clone);
        // The two conditions are set through their setters so the copy builds its own matchers.
        clone.setMethodCondition(this.getMethodCondition());
        clone.setTimestampCondition(getTimestampCondition());
        return clone;
    }
}
