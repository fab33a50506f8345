package bralazo.calltree;

import java.util.Iterator;

/**
 * Walks one list of sibling nodes. It tolerates the removal of the node it last returned (as
 * {@link Node#addChild} does when it moves that node elsewhere): the walk goes on with the next one.
 */
public class CallTreeIterator implements Iterator<Node> {
    private final NodeList list;
    private final Node owner;
    private int pos = -1;
    private Node last;

    CallTreeIterator(NodeList list, Node owner) {
        this.list = list;
        this.owner = owner;
    }

    private void sync() {
        if (last != null && (pos >= list.size() || list.get(pos) != last)) {
            pos--;
            last = null;
        }
    }

    public boolean hasNext() {
        sync();
        return pos + 1 < list.size();
    }

    public Node next() {
        sync();
        pos++;
        last = list.get(pos);
        return last;
    }

    public Node nextNode() {
        return next();
    }

    /** Replaces the node last returned; the new node takes its parent. */
    public void set(Node node) {
        sync();
        list.set(pos, node);
        node.parent = owner;
        last = node;
    }
}
