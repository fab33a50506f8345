package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * How loop compaction finds the iterations of a loop and folds them into one loop node.
 */
public abstract class LoopRule {
    private final int number;

    /**
     * @param number the longest run of sibling nodes an iteration may have
     */
    public LoopRule(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The iterations of the loop that starts at start in a sibling list, or null when nothing
     * repeats there. Runs of 1 to getNumber() nodes are tried, the shortest first; a run must be
     * followed by at least one equal run.
     */
    public List<List<Node>> findIterations(List<Node> list, int start) {
        for (int len = 1; len <= number && start + 2 * len <= list.size(); len++) {
            List<Node> first = list.subList(start, start + len);
            int end = start + len;
            while (end + len <= list.size()
                    && NodeTreeComparator.isEqual(first, list.subList(end, end + len), compareIds())) {
                end += len;
            }
            if (end > start + len) {
                List<List<Node>> iterations = new ArrayList<List<Node>>();
                for (int i = start; i < end; i += len) {
                    iterations.add(new ArrayList<Node>(list.subList(i, i + len)));
                }
                return iterations;
            }
        }
        return null;
    }

    /** Whether equal iterations must call the same objects. */
    protected boolean compareIds() {
        return true;
    }

    /**
     * A loop node of this rule's kind over the iterations; its children are a copy of the first
     * iteration into which the others are merged.
     */
    public LoopNode createLoopNode(CallTree tree, List<List<Node>> iterations) {
        LoopNode loop = newLoopNode(tree, iterations);
        for (Node n : iterations.get(0)) {
            loop.addChild(copy(n));
        }
        for (int i = 1; i < iterations.size(); i++) {
            merge(loop, iterations.get(i));
        }
        return loop;
    }

    protected abstract LoopNode newLoopNode(CallTree tree, List<List<Node>> iterations);

    /** Merges nodes into the kept node's children; here they have the same shape. */
    protected void merge(Node kept, List<Node> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            mergeNode(kept.getChildren().get(i), nodes.get(i));
        }
    }

    /** A kept call gathers the other's object ids; a kept loop joins its counts. */
    protected void mergeNode(Node kept, Node other) {
        if (kept instanceof CallNode) {
            ((CallNode) kept).addId(((CallNode) other).getId());
        } else if (kept instanceof LoopNode) {
            ((LoopNode) kept).mergeLoopNums((LoopNode) other);
        }
        merge(kept, other.getChildren());
    }

    protected static Node copy(Node n) {
        try {
            return (Node) n.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
