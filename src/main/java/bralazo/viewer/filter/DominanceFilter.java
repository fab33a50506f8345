package bralazo.viewer.filter;

import bralazo.calltree.DominanceTree;
import bralazo.viewer.elements.SequenceObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One {@link DominatorUnificationFilter} for each real object (id > 0) that dominates at least
 * one other real object (dominated static calls, negative ids, have no column of their own).
 */
public class DominanceFilter {
    /** Outer dominators come before the ones they dominate. */
    private final List<DominatorUnificationFilter> filters = new ArrayList<DominatorUnificationFilter>();
    private final Map<Integer, Integer> indexes = new HashMap<Integer, Integer>();

    public DominanceFilter(DominanceTree tree) {
        for (int id: tree.getDominated(DominanceTree.ROOT)) {
            if (id > 0) {
                List<Integer> dominated = new ArrayList<Integer>();
                for (int d: tree.getDominated(id)) {
                    if (d > 0) {
                        dominated.add(d);
                    }
                }
                if (!dominated.isEmpty()) {
                    add(new DominatorUnificationFilter(id, dominated));
                }
            }
        }
    }

    private DominanceFilter() {
    }

    private void add(DominatorUnificationFilter f) {
        indexes.put(f.getDominator(), filters.size());
        filters.add(f);
    }

    /**
     * @return the filter whose dominator is one of the object's ids (the outermost one for a
     *         merged column), or null.
     */
    public DominatorUnificationFilter getDominatorFilter(SequenceObject object) {
        int best = filters.size();
        for (int id: object.getIdList()) {
            Integer i = indexes.get(id);
            if (i != null && i < best) {
                best = i;
            }
        }
        return best < filters.size() ? filters.get(best) : null;
    }

    public List<DominatorUnificationFilter> getFilters() {
        return filters;
    }

    public DominanceFilter copy() {
        DominanceFilter clone = new DominanceFilter();
        for (DominatorUnificationFilter f: filters) {
            clone.add(f.copy());
        }
        return clone;
    }
}
