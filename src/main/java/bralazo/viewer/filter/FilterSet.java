package bralazo.viewer.filter;

import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered object, method and unification filters of one tab (or the global ones), and the
 * tab's dominance filter. The first matching filter decides; a tab's own filters come before the
 * global set's.
 */
public class FilterSet {
    private final List<ObjectFilter> objectFilters = new ArrayList<ObjectFilter>();
    private final List<MethodFilter> methodFilters = new ArrayList<MethodFilter>();
    private final List<ObjectUnificationFilter> unificationFilters = new ArrayList<ObjectUnificationFilter>();
    private final List<FilterChangeListener> listeners = new ArrayList<FilterChangeListener>();
    private DominanceFilter dominanceFilter;
    /** The global set consulted after this one; null for the global set itself. */
    private FilterSet global;

    public void addObjectFilter(ObjectFilter f) {
        objectFilters.add(f);
    }

    /** The filter goes first, so it overrides the older ones. */
    public void insertHeadObjectFilter(ObjectFilter f) {
        objectFilters.add(0, f);
    }

    public List<ObjectFilter> getObjectFilters() {
        return objectFilters;
    }

    public List<MethodFilter> getMethodFilters() {
        return methodFilters;
    }

    public List<ObjectUnificationFilter> getUnificationFilters() {
        return unificationFilters;
    }

    public DominanceFilter getDominanceFilter() {
        return dominanceFilter;
    }

    public void setDominanceFilter(DominanceFilter dominanceFilter) {
        this.dominanceFilter = dominanceFilter;
    }

    void setGlobal(FilterSet global) {
        this.global = global;
    }

    /**
     * @return the SequenceObject.STATE_* of the first matching object filter, STATE_VISIBLE if none.
     */
    public int getObjectState(SequenceObject object) {
        for (ObjectFilter f: objectFilters) {
            if (f.match(object)) {
                return f.getVisibleState();
            }
        }
        return global != null ? global.getObjectState(object) : SequenceObject.STATE_VISIBLE;
    }

    /**
     * @return the MethodFilter.TYPE_* of the first matching method filter, TYPE_SHOW if none.
     */
    public int getMethodState(Sequence call) {
        for (MethodFilter f: methodFilters) {
            if (f.match(call)) {
                return f.getVisibleState();
            }
        }
        return global != null ? global.getMethodState(call) : MethodFilter.TYPE_SHOW;
    }

    /**
     * Own unification filters, then the global set's, then the active dominator filters.
     */
    public List<ObjectUnificationFilter> getActiveUnificationFilters() {
        List<ObjectUnificationFilter> list = new ArrayList<ObjectUnificationFilter>(unificationFilters);
        if (global != null) {
            list.addAll(global.getUnificationFilters());
        }
        if (dominanceFilter != null) {
            for (DominatorUnificationFilter f: dominanceFilter.getFilters()) {
                if (f.isActive()) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * Deep copy of the filters, the dominance filter included; the listeners are not copied.
     */
    public FilterSet copy() {
        FilterSet clone = new FilterSet();
        for (ObjectFilter f: objectFilters) {
            clone.objectFilters.add(f.copy());
        }
        for (MethodFilter f: methodFilters) {
            clone.methodFilters.add(f.copy());
        }
        for (ObjectUnificationFilter f: unificationFilters) {
            clone.unificationFilters.add(f.copy());
        }
        if (dominanceFilter != null) {
            clone.dominanceFilter = dominanceFilter.copy();
        }
        clone.global = global;
        return clone;
    }

    public void addChangeListener(FilterChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(FilterChangeListener l) {
        listeners.remove(l);
    }

    /** Adding filters does not fire; FilterManager fires on registration. */
    void fireChanged() {
        for (FilterChangeListener l: new ArrayList<FilterChangeListener>(listeners)) {
            l.changed();
        }
    }
}
