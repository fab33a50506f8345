package bralazo.calltree;

import java.util.List;

/**
 * A loop of iterations equal as trees but for the object ids.
 */
public class ObjectDifferenceLoopNode extends LoopNode {
    public ObjectDifferenceLoopNode(CallTree tree, List<List<Node>> iterations) {
        super(tree, iterations);
    }
}
