package bralazo.calltree;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The calls between objects: caller id to callee id.
 */
public class ObjectGraph {
    private final Map<Integer, Set<Integer>> callees = new LinkedHashMap<Integer, Set<Integer>>();
    private final Map<Integer, Set<Integer>> callers = new LinkedHashMap<Integer, Set<Integer>>();
    /** Static calls get ids -1, -2, ..., which never clash with the log's ids. */
    private int lastStaticCallID = 0;

    public int getNewStaticCallID() {
        return --lastStaticCallID;
    }

    public void addCall(int caller, int callee) {
        edges(callees, caller).add(callee);
        edges(callers, callee).add(caller);
    }

    private Set<Integer> edges(Map<Integer, Set<Integer>> map, int id) {
        Set<Integer> s = map.get(id);
        if (s == null) {
            s = new LinkedHashSet<Integer>();
            map.put(id, s);
            (map == callees ? callers : callees).putIfAbsent(id, new LinkedHashSet<Integer>());
        }
        return s;
    }

    /** Every object id that takes part in a call, in order of first appearance. */
    public Set<Integer> getObjects() {
        return callees.keySet();
    }

    public Set<Integer> getCallees(int id) {
        return callees.get(id);
    }

    public Set<Integer> getCallers(int id) {
        return callers.get(id);
    }
}
