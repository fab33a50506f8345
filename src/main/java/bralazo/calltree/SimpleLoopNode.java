package bralazo.calltree;

import java.util.List;

/**
 * A loop of iterations equal as trees.
 */
public class SimpleLoopNode extends LoopNode {
    public SimpleLoopNode(CallTree tree, List<List<Node>> iterations) {
        super(tree, iterations);
    }
}
