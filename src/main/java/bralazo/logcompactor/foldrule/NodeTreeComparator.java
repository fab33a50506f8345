package bralazo.logcompactor.foldrule;

import bralazo.calltree.CallNode;
import bralazo.calltree.Node;

import java.util.List;
import java.util.Objects;

/**
 * Compares call trees for the loop rules.
 */
public class NodeTreeComparator {
    /** While false, a call that never returned equals nothing. */
    public static boolean compareNotEndedNode = false;

    /**
     * Equal as trees: same kind; calls with the same method (and object ids when compareIds) and,
     * when both returned, the same exit mode and exception; loops by their kept iterations; equal
     * children.
     */
    public static boolean isEqual(Node a, Node b, boolean compareIds) {
        if (a.getClass() != b.getClass()) {
            return false;
        }
        if (a instanceof CallNode) {
            CallNode x = (CallNode) a;
            CallNode y = (CallNode) b;
            if (!isSameMethod(x, y) || (compareIds && !x.getId().equals(y.getId()))) {
                return false;
            }
            // Set, compareNotEndedNode lets a call cut off by the log's end equal one that returned.
            if (x.isEnded() && y.isEnded() && (x.getExitMode() != y.getExitMode()
                    || !Objects.equals(x.getExceptionName(), y.getExceptionName()))) {
                return false;
            }
        }
        return isEqual(a.getChildren(), b.getChildren(), compareIds);
    }

    public static boolean isEqual(List<Node> a, List<Node> b, boolean compareIds) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!isEqual(a.get(i), b.get(i), compareIds)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same head: calls of the same method; other nodes of the same kind whose first children
     * have the same head (or that both have none).
     */
    public static boolean isSameHead(Node a, Node b) {
        if (a.getClass() != b.getClass()) {
            return false;
        }
        if (a instanceof CallNode) {
            return isSameMethod((CallNode) a, (CallNode) b);
        }
        if (!a.hasChildren() || !b.hasChildren()) {
            return a.hasChildren() == b.hasChildren();
        }
        return isSameHead(a.getChildren().get(0), b.getChildren().get(0));
    }

    private static boolean isSameMethod(CallNode a, CallNode b) {
        return (compareNotEndedNode || (a.isEnded() && b.isEnded()))
                && a.getMethod().equals(b.getMethod());
    }
}
