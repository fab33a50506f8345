package bralazo.calltree;

import java.util.ArrayList;

/**
 * The children of a node, or the top nodes of a tree (owner null).
 */
public class NodeList extends ArrayList<Node> {
    private final Node owner;

    NodeList(Node owner) {
        this.owner = owner;
    }

    public CallTreeIterator nodeIterator() {
        return new CallTreeIterator(this, owner);
    }

    /** Removes the node itself, not an equal one. */
    void removeNode(Node node) {
        for (int i = 0; i < size(); i++) {
            if (get(i) == node) {
                remove(i);
                return;
            }
        }
    }
}
