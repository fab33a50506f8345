package bralazo.calltree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dominator tree of the object call graph: object A dominates B when every call path from the
 * program's entry to B passes A. A virtual root, {@link #ROOT}, stands before every object that
 * nobody calls. Built with the iterative algorithm of Cooper, Harvey and Kennedy.
 */
public class DominanceTree {
    /**
     * The virtual root. Not 0: an exit registers a static caller or callee as id 0; static calls
     * count down from -1.
     */
    public static final int ROOT = Integer.MIN_VALUE;

    private final Map<Integer, Integer> idom = new HashMap<Integer, Integer>();
    private final Map<Integer, List<Integer>> children = new HashMap<Integer, List<Integer>>();

    public DominanceTree(ObjectGraph graph) {
        Set<Integer> entries = new HashSet<Integer>();
        Set<Integer> seen = new HashSet<Integer>();
        List<Integer> postorder = new ArrayList<Integer>();
        for (int id: graph.getObjects()) {
            if (graph.getCallers(id).isEmpty()) {
                entries.add(id);
                visit(graph, id, seen, postorder);
            }
        }
        // Objects still unreached (behind a cycle nobody enters) are taken in appearance order:
        // each one not reached from an earlier one also hangs off the root.
        for (int id: graph.getObjects()) {
            if (!seen.contains(id)) {
                entries.add(id);
                visit(graph, id, seen, postorder);
            }
        }

        Map<Integer, Integer> post = new HashMap<Integer, Integer>();
        for (int i = 0; i < postorder.size(); i++) {
            post.put(postorder.get(i), i);
        }
        post.put(ROOT, postorder.size());
        idom.put(ROOT, ROOT);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = postorder.size() - 1; i >= 0; i--) {
                int b = postorder.get(i);
                Integer d = entries.contains(b) ? ROOT : null;
                for (int p: graph.getCallers(b)) {
                    if (idom.containsKey(p)) {
                        d = d == null ? p : intersect(p, d, post);
                    }
                }
                if (!d.equals(idom.put(b, d))) {
                    changed = true;
                }
            }
        }
        for (int i = postorder.size() - 1; i >= 0; i--) {
            int b = postorder.get(i);
            List<Integer> list = children.get(idom.get(b));
            if (list == null) {
                list = new ArrayList<Integer>();
                children.put(idom.get(b), list);
            }
            list.add(b);
        }
    }

    /** Depth-first walk over the callees, without recursion; adds the ids in postorder. */
    private static void visit(ObjectGraph graph, int start, Set<Integer> seen, List<Integer> postorder) {
        Deque<Integer> nodes = new ArrayDeque<Integer>();
        Deque<Iterator<Integer>> callees = new ArrayDeque<Iterator<Integer>>();
        seen.add(start);
        nodes.push(start);
        callees.push(graph.getCallees(start).iterator());
        while (!callees.isEmpty()) {
            if (callees.peek().hasNext()) {
                int next = callees.peek().next();
                if (seen.add(next)) {
                    nodes.push(next);
                    callees.push(graph.getCallees(next).iterator());
                }
            } else {
                callees.pop();
                postorder.add(nodes.pop());
            }
        }
    }

    private int intersect(int a, int b, Map<Integer, Integer> post) {
        while (a != b) {
            while (post.get(a) < post.get(b)) {
                a = idom.get(a);
            }
            while (post.get(b) < post.get(a)) {
                b = idom.get(b);
            }
        }
        return a;
    }

    /**
     * @return every id that {@code id} dominates, transitively, not {@code id} itself; a dominator
     *         comes before the ids it dominates. {@link #ROOT} gives every object.
     */
    public Set<Integer> getDominated(int id) {
        Set<Integer> result = new LinkedHashSet<Integer>();
        Deque<Integer> work = new ArrayDeque<Integer>();
        work.push(id);
        while (!work.isEmpty()) {
            for (int c: children.getOrDefault(work.pop(), Collections.<Integer>emptyList())) {
                result.add(c);
                work.push(c);
            }
        }
        return result;
    }
}
