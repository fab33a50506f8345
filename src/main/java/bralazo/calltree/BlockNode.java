package bralazo.calltree;

/**
 * A group of sibling nodes cut out by "Extract a diagram".
 */
public class BlockNode extends Node {
    private String blockName = "";

    public BlockNode(CallTree tree) {
        super(tree);
    }

    public void setBlockName(String name) {
        blockName = name;
    }

    /**
     * A new tree holding copies of this block's children, so changes in one tree never move
     * nodes of the other.
     */
    public CallTree extractSubtree() {
        CallTree tree = new CallTree();
        tree.setName(blockName);
        for (Node c : getChildren()) {
            try {
                Node copy = (Node) c.clone();
                copy.setCallTree(tree);
                tree.getTopNodeList().add(copy);
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        return tree;
    }

    /** The children, at the block's own indent. */
    public String toString(int indentLevel) {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder b = new StringBuilder();
        for (Node c : getChildren()) {
            if (b.length() > 0) b.append(lineSeparator);
            b.append(c.toString(indentLevel));
        }
        return b.toString();
    }
}
