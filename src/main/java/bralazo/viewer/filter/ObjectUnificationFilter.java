package bralazo.viewer.filter;

import bralazo.viewer.elements.SequenceObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This filter class selects the objects which match its package,
 * class and object ID conditions.
 */
public class ObjectUnificationFilter extends AbstractFilter {

    /**
     * Match all the objects of {@code objects} and return the matched
     * ones.
     * @param objects A collection of objects to be checked.
     * @return The collection of matched objects.
     */
    public Collection<SequenceObject> match(Collection<SequenceObject> objects) {
        // A new list is returned in the input's iteration order, and the input is left unchanged.
        // Empty input gives an empty list.
        Collection<SequenceObject> matched
            = new ArrayList<SequenceObject>();
        for (SequenceObject obj: objects) {
            if (matchObject(obj)) {
                matched.add(obj);
            }
        }
        return matched;
    }

    /**
     * Check if the object {@code object} is matched or not.
     * @return {@code true} if matched and {@code false} if not.
     */
    private boolean matchObject(SequenceObject object) {
        if (matchPackage(object.getNameSpace()) &&
            matchClass(object.getClassName()) &&
            matchObject(object.getIdList())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copy this object.
     * @return Copied object.
     */
    public ObjectUnificationFilter copy() {
        ObjectUnificationFilter clone = new ObjectUnificationFilter();
        copyAttributesTo(clone);
        return clone;
    }
}
