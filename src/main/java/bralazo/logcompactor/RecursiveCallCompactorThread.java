package bralazo.logcompactor;

import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Folds recursion: a call whose subtree holds a call of the same method becomes recursive and
 * records the nearest such calls as its recursive points.
 */
public class RecursiveCallCompactorThread extends CompactorThread {
    // The same method on any object counts. Each recursive point is set behind, so its subtree is
    // folded (not deleted) and a double-click opens it; the walk goes on below it.

    public RecursiveCallCompactorThread(CallTree tree) {
        super(tree);
    }

    protected void compact() {
        List<Node> nodes = new ArrayList<Node>(tree.getTopNodeList());
        for (int i = 0; i < nodes.size(); i++) {
            fold(nodes.get(i));
            fireProgress(i + 1);
        }
    }

    private void fold(Node node) {
        if (node instanceof CallNode && !((CallNode) node).isRecursive()) {
            CallNode call = (CallNode) node;
            List<CallNode> points = new ArrayList<CallNode>();
            findPoints(call, call, points);
            for (CallNode p : points) {
                call.addRecursivePoint(p);
                p.setBehind(true);
            }
            call.setRecursive(!points.isEmpty());
        }
        for (Node c : node.getChildren()) {
            fold(c);
        }
    }

    /** The nearest calls below node of the call's method. */
    private void findPoints(CallNode call, Node node, List<CallNode> points) {
        for (Node c : node.getChildren()) {
            if (c instanceof CallNode && ((CallNode) c).getMethod().equals(call.getMethod())) {
                points.add((CallNode) c);
            } else {
                findPoints(call, c, points);
            }
        }
    }
}
