package bralazo.viewer.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the global filter set and the registered filter sets of the open tabs with their names.
 */
public class FilterManager {
    private final FilterSet global = new FilterSet();
    private final Map<FilterSet, String> filterSets = new LinkedHashMap<FilterSet, String>();

    /**
     * Links the set to global set 0 and tells the set's listeners, so the global filters are in
     * force from the tab's first display.
     */
    public void registerFilterSet(FilterSet set, String name) {
        set.setGlobal(global);
        filterSets.put(set, name);
        set.fireChanged();
    }

    public void disposeFilter(FilterSet set) {
        filterSets.remove(set);
    }

    /** Only set 0, the global one, exists. */
    public FilterSet getGlobalFilterSet(int index) {
        return global;
    }

    /** The registered sets and their names, in order of registration. */
    public Map<FilterSet, String> getFilterSets() {
        return filterSets;
    }
}
