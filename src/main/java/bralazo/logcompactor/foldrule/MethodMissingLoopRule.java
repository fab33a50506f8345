package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterations may lack some calls. The kept iteration holds the union of the iterations in order;
 * the calls some iteration lacks are branches.
 */
public class MethodMissingLoopRule extends LoopRule {
    // Nodes match by head alone (calls by method, on any object; the kept call gathers the ids),
    // and the iterations merge as an ordered union.

    public MethodMissingLoopRule(int number) {
        super(number);
    }

    /**
     * An iteration starts at each sibling with the same head as the start node and has at most
     * getNumber() nodes; the last one stops before the first node no earlier iteration has.
     */
    public List<List<Node>> findIterations(List<Node> list, int start) {
        Node head = list.get(start);
        List<List<Node>> iterations = new ArrayList<List<Node>>();
        List<Node> seen = new ArrayList<Node>();
        int i = start;
        while (true) {
            int end = i + 1;
            while (end < list.size() && end - i < getNumber()
                    && !NodeTreeComparator.isSameHead(head, list.get(end))) {
                end++;
            }
            if (end < list.size() && NodeTreeComparator.isSameHead(head, list.get(end))) {
                iterations.add(new ArrayList<Node>(list.subList(i, end)));
                seen.addAll(list.subList(i, end));
                i = end;
                continue;
            }
            int last = i + 1;
            while (last < end && indexOf(seen, 0, list.get(last)) >= 0) {
                last++;
            }
            if (!iterations.isEmpty()) {
                iterations.add(new ArrayList<Node>(list.subList(i, last)));
            }
            return iterations.size() >= 2 ? iterations : null;
        }
    }

    /** Merges nodes into the kept node's children as an ordered union. */
    protected void merge(Node kept, List<Node> nodes) {
        List<Node> old = new ArrayList<Node>(kept.getChildren());
        List<Node> result = new ArrayList<Node>();
        int j = 0;
        for (Node n : nodes) {
            int k = indexOf(old, j, n);
            if (k < 0) {
                result.add(branch(copy(n)));
                continue;
            }
            for (; j < k; j++) {
                result.add(branch(old.get(j)));
            }
            mergeNode(old.get(k), n);
            result.add(old.get(k));
            j = k + 1;
        }
        for (; j < old.size(); j++) {
            result.add(branch(old.get(j)));
        }
        kept.getChildren().clear();
        for (Node n : result) {
            kept.addChild(n);
        }
    }

    private static int indexOf(List<Node> list, int from, Node n) {
        for (int i = from; i < list.size(); i++) {
            if (NodeTreeComparator.isSameHead(list.get(i), n)) {
                return i;
            }
        }
        return -1;
    }

    private static Node branch(Node n) {
        if (n instanceof CallNode) {
            ((CallNode) n).setBranch(true);
        }
        return n;
    }

    protected LoopNode newLoopNode(CallTree tree, List<List<Node>> iterations) {
        return new MethodMissingLoopNode(tree, iterations);
    }
}
