/*
 * Holds the top-level nodes of one thread's calls and a name, and lets views register callbacks
 * that fireDataChange runs after nodes change.
 */
package bralazo.calltree;

import java.util.ArrayList;
import java.util.List;

/**
 * The call tree of one thread.
 */
public class CallTree {
    /**
     * The owner is null, so a node placed here through a node iterator gets a null parent.
     */
    private final NodeList topNodes = new NodeList(null);
    private String name;
    private final List<Runnable> listeners = new ArrayList<Runnable>();

    public NodeList getTopNodeList() {
        return topNodes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public synchronized void addDataChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    public synchronized void removeDataChangeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that nodes of this tree changed. */
    public void fireDataChange() {
        // Listeners run on a copy taken under the lock, so one may add or remove listeners while
        // it runs, and none runs while the lock is held.
        List<Runnable> copy;
        synchronized (this) {
            copy = new ArrayList<Runnable>(listeners);
        }
        for (Runnable r : copy) {
            r.run();
        }
    }

    public String toString() {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder b = new StringBuilder();
        for (Node n : topNodes) {
            b.append(n.toString(0)).append(lineSeparator);
        }
        return b.toString();
    }
}
