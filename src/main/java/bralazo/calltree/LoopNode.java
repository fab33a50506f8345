package bralazo.calltree;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A loop found by loop compaction. Its children are the kept iteration; the original iterations
 * stay in {@link #getIterations()} (their nodes have this loop as parent) so unfolding shows them
 * again. A new loop is folded.
 */
public abstract class LoopNode extends Node {
    private boolean fold = true;
    private List<Integer> loopNums = new ArrayList<Integer>();
    private List<List<Node>> iterations;

    protected LoopNode(CallTree tree, List<List<Node>> iterations) {
        super(tree);
        this.iterations = iterations;
        loopNums.add(iterations.size());
        for (List<Node> it : iterations) {
            for (Node n : it) {
                n.parent = this;
            }
        }
    }

    public boolean isFold() {
        return fold;
    }

    /** Folds or unfolds the loop and tells the tree's listeners. */
    public void setFold(boolean fold) {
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
        for (List<Node> it : iterations) {
            for (Node n : it) {
                n.setCallTree(tree);
            }
        }
    }

    /** "loop 4 {" (or "loop 3-5 {"), the kept iteration one level deeper, then "}". */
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

    /** A loop adds no log lines of its own. */
    public int getDefaultLogSize() {
        return 0;
    }

    /** Gives a new loop node (no children, no iterations) this one's counts and fold state. */
    protected Node copyState(LoopNode n) {
        n.loopNums = new ArrayList<Integer>(loopNums);
        n.fold = fold;
        return n;
    }

    /** A deep copy; the iterations are copied too. */
    public Object clone() throws CloneNotSupportedException {
        LoopNode n = (LoopNode) super.clone();
        n.loopNums = new ArrayList<Integer>(loopNums);
        n.iterations = new ArrayList<List<Node>>();
        for (List<Node> it : iterations) {
            List<Node> copy = new ArrayList<Node>();
            for (Node c : it) {
                Node cc = (Node) c.clone();
                cc.parent = n;
                copy.add(cc);
            }
            n.iterations.add(copy);
        }
        return n;
    }
}
