package bralazo.logcompactor;

import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.NodeList;
import bralazo.logcompactor.foldrule.LoopRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces repeated runs of sibling nodes by loop nodes of the rule's kind, children before
 * parents.
 */
public class LoopCompactorThread extends CompactorThread {
    private final LoopRule rule;

    public LoopCompactorThread(LoopRule rule, CallTree tree) {
        super(tree);
        this.rule = rule;
    }

    protected void compact() {
        NodeList top = tree.getTopNodeList();
        List<Node> nodes = new ArrayList<Node>(top);
        for (int i = 0; i < nodes.size(); i++) {
            compactBelow(nodes.get(i));
            fireProgress(i + 1);
        }
        compactList(top);
    }

    /** An unfolded loop's iterations are not folded into each other, so they keep their sizes. */
    private void compactBelow(Node node) {
        for (Node c : node.getChildren()) {
            compactBelow(c);
        }
        if (!(node instanceof LoopNode) || ((LoopNode) node).isFold()) {
            compactList(node.getChildren());
        }
    }

    /**
     * Folds the list left to right, again until nothing changes (so runs that hold new loops fold
     * too). A new loop's kept iteration is folded as well.
     */
    private void compactList(NodeList list) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < list.size(); i++) {
                List<List<Node>> iterations = rule.findIterations(list, i);
                if (iterations == null) {
                    continue;
                }
                int size = 0;
                for (List<Node> it : iterations) {
                    size += it.size();
                }
                LoopNode loop = rule.createLoopNode(tree, iterations);
                CallTreeIterator it = list.nodeIterator();
                for (int k = 0; k <= i; k++) {
                    it.next();
                }
                it.set(loop);
                list.subList(i + 1, i + size).clear();
                compactList(loop.getChildren());
                changed = true;
            }
        }
    }
}
