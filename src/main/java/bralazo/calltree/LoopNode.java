package bralazo.calltree;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A loop found by loop compaction. Its children are the nodes it shows: the kept iteration while
 * folded, every original iteration in order while unfolded. The nodes not shown wait in hidden
 * (their parent is this loop too), so every drawn node stands in its parent's child list. A new
 * loop is folded.
 */
public abstract class LoopNode extends Node {
    private boolean fold = true;
    private List<Integer> loopNums = new ArrayList<Integer>();
    /** The node count of each original iteration. */
    private final List<Integer> sizes = new ArrayList<Integer>();
    private List<Node> hidden = new ArrayList<Node>();

    protected LoopNode(CallTree tree, List<List<Node>> iterations) {
        super(tree);
        loopNums.add(iterations.size());
        for (List<Node> it : iterations) {
            sizes.add(it.size());
            for (Node n : it) {
                n.parent = this;
                hidden.add(n);
            }
        }
    }

    public boolean isFold() {
        return fold;
    }

    /** Folds or unfolds the loop and tells the tree's listeners. */
    public void setFold(boolean fold) {
        if (fold != this.fold) {
            List<Node> shown = new ArrayList<Node>(getChildren());
            getChildren().clear();
            getChildren().addAll(hidden);
            hidden = shown;
        }
        this.fold = fold;
        getCallTree().fireDataChange();
    }

    /** The repetition counts, ascending and distinct (several after loops were merged). */
    public List<Integer> getLoopNums() {
        return loopNums;
    }

    public int getLoopNum(int i) {
        return loopNums.get(i);
    }

    /** The original iterations, in order, each a list of sibling nodes. */
    public List<List<Node>> getIterations() {
        List<Node> all = fold ? hidden : getChildren();
        List<List<Node>> iterations = new ArrayList<List<Node>>();
        int start = 0;
        for (int size : sizes) {
            iterations.add(all.subList(start, start + size));
            start += size;
        }
        return iterations;
    }

    /** Joins the counts of an equal loop into this one's. */
    public void mergeLoopNums(LoopNode other) {
        TreeSet<Integer> nums = new TreeSet<Integer>(loopNums);
        nums.addAll(other.loopNums);
        loopNums = new ArrayList<Integer>(nums);
    }

    void setCallTree(CallTree tree) {
        super.setCallTree(tree);
        for (Node n : hidden) {
            n.setCallTree(tree);
        }
    }

    /** "loop 4 {" (or "loop 3-5 {"), the shown nodes one level deeper, then "}". */
    public String toString(int indentLevel) {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < indentLevel; i++) {
            indent.append("\t");
        }
        StringBuilder b = new StringBuilder(indent).append("loop ").append(loopNums.get(0));
        if (loopNums.size() > 1) {
            b.append("-").append(loopNums.get(loopNums.size() - 1));
        }
        b.append(" {").append(lineSeparator);
        for (Node c : getChildren()) {
            b.append(c.toString(indentLevel + 1)).append(lineSeparator);
        }
        return b.append(indent).append("}").toString();
    }

    /** A deep copy; the hidden nodes are copied too. */
    public Object clone() throws CloneNotSupportedException {
        LoopNode n = (LoopNode) super.clone();
        n.loopNums = new ArrayList<Integer>(loopNums);
        n.hidden = new ArrayList<Node>();
        for (Node c : hidden) {
            Node cc = (Node) c.clone();
            cc.parent = n;
            n.hidden.add(cc);
        }
        return n;
    }
}
