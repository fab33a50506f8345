package bralazo.calltree;

/**
 * A node of a call tree. Top-level nodes have a null parent.
 */
public abstract class Node implements Cloneable {
    private CallTree tree;
    Node parent;
    private NodeList children;
    private boolean behind = false;

    public Node(CallTree tree) {
        this.tree = tree;
        children = new NodeList(this);
    }

    public CallTree getCallTree() {
        return tree;
    }

    /** Sets the tree of this node and of all nodes below it. */
    void setCallTree(CallTree tree) {
        this.tree = tree;
        for (Node c : children) {
            c.setCallTree(tree);
        }
    }

    public Node getParent() {
        return parent;
    }

    public NodeList getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Appends the node. A node that still stands in another parent's list leaves it first, so no
     * node is in two lists.
     */
    public void addChild(Node node) {
        if (node.parent != null) {
            node.parent.children.removeNode(node);
        }
        node.parent = this;
        children.add(node);
    }

    public CallTreeIterator nodeIterator() {
        return children.nodeIterator();
    }

    public boolean isBehind() {
        return behind;
    }

    public void setBehind(boolean behind) {
        this.behind = behind;
    }

    public abstract String toString(int indentLevel);

    /**
     * A deep copy: the children are copied too, and the copy has no parent.
     */
    public Object clone() throws CloneNotSupportedException {
        Node n = (Node) super.clone();
        n.parent = null;
        n.children = new NodeList(n);
        for (Node c : children) {
            n.addChild((Node) c.clone());
        }
        return n;
    }
}
