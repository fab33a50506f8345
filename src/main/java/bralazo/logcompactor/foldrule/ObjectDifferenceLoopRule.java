package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.ObjectDifferenceLoopNode;

import java.util.List;

/**
 * Iterations are equal as trees but may call other objects; the kept calls gather all ids.
 */
public class ObjectDifferenceLoopRule extends LoopRule {
    public ObjectDifferenceLoopRule(int number) {
        super(number);
    }

    protected boolean compareIds() {
        return false;
    }

    protected LoopNode newLoopNode(CallTree tree, List<List<Node>> iterations) {
        return new ObjectDifferenceLoopNode(tree, iterations);
    }
}
