package bralazo.viewer.filter;

import java.util.Collection;
import java.util.Collections;

/**
 * Unifies a dominator and every object it dominates into one column while active.
 */
public class DominatorUnificationFilter extends ObjectUnificationFilter {
    private final int dominator;
    /** Inactive at first, so the popup offers "Collapse dominated objects". */
    private boolean active = false;

    public DominatorUnificationFilter(int dominator, Collection<Integer> dominated) {
        this.dominator = dominator;
        StringBuilder condition = new StringBuilder(Integer.toString(dominator));
        for (int id: dominated) {
            condition.append(',').append(id);
        }
        setObjectCondition(condition.toString());
    }

    public int getDominator() {
        return dominator;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DominatorUnificationFilter copy() {
        DominatorUnificationFilter clone = new DominatorUnificationFilter(dominator, Collections.<Integer>emptyList());
        copyAttributesTo(clone);
        clone.active = active;
        return clone;
    }
}
