package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.SimpleLoopNode;

import java.util.List;

/**
 * Iterations are equal as trees: same methods, object ids, exit modes and exceptions.
 */
public class SimpleLoopRule extends LoopRule {
    public SimpleLoopRule(int number) {
        super(number);
    }

    protected LoopNode newLoopNode(CallTree tree, List<List<Node>> iterations) {
        return new SimpleLoopNode(tree, iterations);
    }
}
