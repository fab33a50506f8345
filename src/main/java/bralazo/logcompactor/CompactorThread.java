package bralazo.logcompactor;

import bralazo.calltree.CallTree;
import bralazo.util.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Compacts a call tree on its own thread, reports its progress, then tells the tree's listeners.
 * The progress counts the top nodes of the tree plus one last step.
 */
public abstract class CompactorThread extends Thread {
    protected final CallTree tree;
    private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    private int max;

    public CompactorThread(CallTree tree) {
        this.tree = tree;
    }

    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void run() {
        max = tree.getTopNodeList().size() + 1;
        compact();
        fireProgress(max);
        tree.fireDataChange();
    }

    /** Compacts the tree, calling fireProgress(i) after the i-th top node. */
    protected abstract void compact();

    protected void fireProgress(int value) {
        for (ProgressListener l : listeners) {
            l.progress(value, max);
        }
    }
}
