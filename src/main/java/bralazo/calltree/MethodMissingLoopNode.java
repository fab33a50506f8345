package bralazo.calltree;

import java.util.List;

/**
 * A loop of iterations that may lack some calls.
 */
public class MethodMissingLoopNode extends LoopNode {
    public MethodMissingLoopNode(CallTree tree, List<List<Node>> iterations) {
        super(tree, iterations);
    }
}
