package bralazo.calltree;

import java.util.Map;
import java.util.TreeMap;

/**
 * The call trees of a log, one per thread, and the object graph of their calls.
 */
public class CallTreeGroup {
    private final Map<Integer, CallTreeBuilder> builders = new TreeMap<Integer, CallTreeBuilder>();
    private final ObjectGraph graph = new ObjectGraph();
    private DominanceTree dominanceTree;
    private int callIndex = 0;

    /** Creates the builder of the thread on first use. */
    public CallTreeBuilder getCallTreeBuilder(int thread) {
        CallTreeBuilder b = builders.get(thread);
        if (b == null) {
            b = new CallTreeBuilder(this);
            b.getTree().setName("thread " + thread);
            builders.put(thread, b);
        }
        return b;
    }

    public boolean hasCallTree(int thread) {
        return builders.containsKey(thread);
    }

    public CallTree getCallTree(int thread) {
        return builders.get(thread).getTree();
    }

    /** The thread indexes in ascending order. */
    public int[] treeKeys() {
        int[] keys = new int[builders.size()];
        int i = 0;
        for (Integer k : builders.keySet()) {
            keys[i++] = k;
        }
        return keys;
    }

    public void registerCall(int caller, int callee) {
        graph.addCall(caller, callee);
    }

    public int getNextCallIndex() {
        return ++callIndex;
    }

    public ObjectGraph getObjectGraph() {
        return graph;
    }

    /** Built once from the object graph. */
    public DominanceTree getDominanceTree() {
        if (dominanceTree == null) {
            dominanceTree = new DominanceTree(graph);
        }
        return dominanceTree;
    }
}
