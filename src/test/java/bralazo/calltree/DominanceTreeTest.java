package bralazo.calltree;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DominanceTreeTest {

    private static DominanceTree tree(int... edges) {
        ObjectGraph g = new ObjectGraph();
        for (int i = 0; i < edges.length; i += 2) {
            g.addCall(edges[i], edges[i + 1]);
        }
        return new DominanceTree(g);
    }

    private static Set<Integer> set(Integer... ids) {
        return new HashSet<Integer>(Arrays.asList(ids));
    }

    @Test
    public void chainAndDiamond() {
        DominanceTree chain = tree(1, 2, 2, 3);
        assertEquals(set(2, 3), chain.getDominated(1));
        assertEquals(set(3), chain.getDominated(2));
        // 1 forks to 2 and 3, which join at 4: only the fork dominates the join.
        DominanceTree diamond = tree(1, 2, 1, 3, 2, 4, 3, 4, 4, 5);
        assertEquals(set(2, 3, 4, 5), diamond.getDominated(1));
        assertEquals(set(), diamond.getDominated(2));
        assertEquals(set(5), diamond.getDominated(4));
    }

    @Test
    public void twoEntriesMeetAtTheRoot() {
        // 0 is a static caller as an exit registers it.
        DominanceTree t = tree(1, 3, 0, 3, 3, -1);
        assertEquals(set(), t.getDominated(1));
        assertEquals(set(-1), t.getDominated(3));
        assertEquals(set(0, 1, 3, -1), t.getDominated(DominanceTree.ROOT));
    }

    @Test
    public void cycles() {
        // Entered from 5: the entry dominates the cycle, the cycle's first object the other.
        DominanceTree entered = tree(5, 1, 1, 2, 2, 1);
        assertEquals(set(1, 2), entered.getDominated(5));
        assertEquals(set(2), entered.getDominated(1));
        // Nobody enters 1 <-> 2: its first object hangs off the root.
        DominanceTree closed = tree(1, 2, 2, 1, 2, 3);
        assertEquals(set(2, 3), closed.getDominated(1));
        assertEquals(set(1, 2, 3), closed.getDominated(DominanceTree.ROOT));
    }
}
