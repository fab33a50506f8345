package bralazo.viewer.filter;

import bralazo.viewer.elements.SequenceObject;

/** This class represents a filter which is defined by the object. */
public class ObjectFilter extends AbstractFilter {

    /** The type of this filter definition. */
    private int type = 0;

    /**
     * Check if the specified object {@code object} is matched or not.
     * @return {@code true} if matched or {@code false} if not.
     */
    public boolean match(SequenceObject object) {
        // The package, class and object ID conditions must all hold; the checks stop at the first
        // one that fails.
        if (matchPackage(object.getNameSpace()) &&
            matchClass(object.getClassName()) &&
            matchObject(object.getIdList())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the type of the matched objects.
     */
    public int getVisibleState() {
        return type;
    }

    /** {@inheritDoc} */
    public int getTypeIndex() {
        return getVisibleState();
    }

    /** {@inheritDoc} */
    public void setTypeIndex(int value) {
        setVisibleState(value);
    }

    /**
     * Set the visible state of the matched objects.
     */
    public void setVisibleState(int type) {
        // The same value serves as the table's type index.
        this.type = type;
    }

    /**
     * Make a copy of this object.
     */
    public ObjectFilter copy() {
        ObjectFilter clone = new ObjectFilter();
        // The type and all conditions are copied by copyAttributesTo.
        copyAttributesTo(clone);
        return clone;
    }
}
