/*
 * Builds a SequenceDiagramModel from single-thread logs and checks its rows, columns and
 * activation bars. It then checks how blocks, behind nodes, object filters, method filters,
 * unification and sorters change the result. The rows helper turns the whole diagram into one
 * compact string so that each case compares with a single assertion.
 */
package bralazo.viewer;

import static org.junit.Assert.*;

import bralazo.TestLogs;
import bralazo.calltree.BlockNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.Node;
import bralazo.log.BralazoLog;
import bralazo.viewer.elements.Called;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.FilterSet;
import bralazo.viewer.filter.MethodFilter;
import bralazo.viewer.filter.ObjectFilter;
import bralazo.viewer.filter.ObjectUnificationFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SequenceDiagramModelTest {

    private static SequenceDiagramModel model(FilterSet filters, String... lines) throws Exception {
        BralazoLog log = TestLogs.read(lines);
        // The model is built from thread 1's tree with the given filter set.
        return new SequenceDiagramModel(log, log.getCallTrees().getCallTree(1), filters);
    }

    /** Each row as its type letter (C call, R return, B block, b return block, X/Y after an exception), start and end column. */
    private static String rows(SequenceDiagramModel m) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < m.getSequenceNum(); i++) {
            Sequence s = m.getSequence(i);
            assertEquals(i, s.getIndex());
            // The type indexes into "CRNBbXY", so type 0 prints C and "C12" is a call from column
            // 1 to column 2; the loop also checks that each row's index equals its position.
            b.append(i > 0 ? " " : "").append("CRNBbXY".charAt(s.getType())).append(s.getStartIndex()).append(s.getEndIndex());
        }
        return b.toString();
    }

    @Test
    public void callsBecomePairedRowsBarsAndColumns() throws Exception {
        SequenceDiagramModel m = model(new FilterSet(),
            "@1 1 void a/Main(1).run(){",
            "@1 2 void a/Shop(2).order(){",
            "@1 3 int a/Stock(0).count(){", "@1 }",
            "@1 4 void a/Shop(2).self(){", "@1 }",
            "@1 }",
            "@1 5 int a/Stock(0).count(){", "@1 } a/Err",
            "@1 6 void b/Stock(0).make(){");
        // run goes from the outer column 0 to Main at 1, and order goes to Shop at 2. count on
        // Stock(0) at 3 gives C23 and R32, and the self call gives C22 and R22. The second count
        // ends with a/Err, giving X31. make on b/Stock(0) gets a new column 4 and never returns,
        // and run never returns either.
        assertEquals("C01 C12 C23 R32 C22 R22 R21 C13 X31 C14", rows(m));
        // Row 0 starts from the outer column, which has no object, so its start is null.
        assertNull(m.getSequence(0).getStart());
        assertSame(m.getSequence(2), m.getSequence(3).getPairSequence());
        assertSame(m.getSequence(3), m.getSequence(2).getPairSequence());
        // calls that never returned are their own pair
        assertSame(m.getSequence(9), m.getSequence(9).getPairSequence());
        assertSame(m.getSequence(0), m.getSequence(0).getPairSequence());

        // Columns run from 0 to 4. Stock(0) at column 3 is a static object, and b/Stock gets its
        // own column 4 with namespace "b".
        assertEquals(4, m.getMaxObjectIndex());
        assertTrue(m.getObject(3).isStaticObject());
        assertEquals("b", m.getObject(4).getNameSpace());
        SequenceObject shop = m.getObject(2);
        // Shop is first used at row 1 and last at row 6, order's return; Stock is last used at row
        // 8, the exception return of the second count.
        assertEquals(1, shop.getMadeIndex());
        assertEquals(6, shop.getLastUsedIndex());
        assertEquals(8, m.getObject(3).getLastUsedIndex());

        // the self call from inside order: one level deeper
        assertEquals(1, m.getSequence(4).getStartLevel());
        assertEquals(1, m.getSequence(4).getEndLevel());
        assertEquals(2, m.getSequence(5).getStartLevel());
        assertEquals(2, shop.getCalledNum());
        // Shop has two bars: the self call covers rows 4 to 5 at level 1, and order covers rows 1
        // to 6 at level 0. Main's bar runs from row 0 to the last row 9 because run never returns.
        assertBar(shop.getCalled(0), 4, 5, 1, m.getSequence(4));
        assertBar(shop.getCalled(1), 1, 6, 0, m.getSequence(1));
        assertBar(m.getObject(1).getCalled(0), 0, 9, 0, m.getSequence(0));
    }

    private static void assertBar(Called c, int start, int end, int level, Sequence call) {
        assertEquals(start, c.getStart());
        assertEquals(end, c.getEnd());
        assertEquals(level, c.getLevel());
        assertSame(call, c.getCallSequence());
    }

    @Test
    public void behindCallsAndBlocksKeepOnlyTheirOwnRows() throws Exception {
        SequenceDiagramModel m = model(new FilterSet(),
            "@1 1 void a/Main(1).run(){",
            "@1 2 void a/Shop(2).s(){", "@1 3 void a/Stock(3).t(){", "@1 }", "@1 }",
            "@1 4 void a/Shop(2).u(){", "@1 } a/Err",
            "@1 }");
        // told[0] counts changing events, and each changed event adds that count to told[1], so
        // {1, 1} means exactly one changing event followed by one changed event.
        final int[] told = new int[2];
        m.addModelChangeListener(new ModelChangeListener() {
            public void changing(SequenceDiagramModel model) { told[0]++; }
            public void changed(SequenceDiagramModel model) { told[1] += told[0]; }
        });
        CallTree tree = m.getCallTree();
        Node run = tree.getTopNodeList().get(0);
        // run's children move into a new BlockNode placed under run, and fireDataChange makes the
        // model rebuild its rows.
        List<Node> kids = new ArrayList<Node>(run.getChildren());
        run.getChildren().clear();
        BlockNode block = new BlockNode(tree);
        run.addChild(block);
        for (Node k : kids) block.addChild(k);
        tree.fireDataChange();
        assertArrayEquals(new int[] {1, 1}, told);
        // Here run does return (R10), and u's exception gives X21; the block covers rows 1 to 6,
        // from s's call to u's exception return.
        assertEquals("C01 C12 C23 R32 R21 C12 X21 R10", rows(m));
        assertEquals(1, m.getBlockNum());
        assertEquals(1, m.getBlock(0).getStartIndex());
        assertEquals(6, m.getBlock(0).getEndIndex());

        // Marking s behind removes the rows of its inner call t, while s's own call and return
        // stay.
        kids.get(0).setBehind(true);
        tree.fireDataChange();
        assertEquals("C01 C12 R21 C12 X21 R10", rows(m));

        block.setBehind(true);
        tree.fireDataChange();
        // With the block behind, all of its content collapses into a B row and a Y row on Main's
        // column, Y because the last child ended with an exception; the B row carries the first
        // child, s, and pairs with the Y row.
        assertEquals("C01 B11 Y11 R10", rows(m));
        assertEquals("s", m.getSequence(1).getNode().getMethodName());
        assertSame(m.getSequence(1), m.getSequence(2).getPairSequence());

        // After dispose the model no longer reacts to tree changes, so it keeps its 4 rows.
        m.dispose();
        block.setBehind(false);
        tree.fireDataChange();
        assertEquals(4, m.getSequenceNum());
    }

    private static ObjectFilter objectFilter(int type, String cls, String ids) {
        ObjectFilter f = new ObjectFilter();
        f.setTypeIndex(type);
        f.setClassCondition(cls);
        f.setObjectCondition(ids);
        return f;
    }

    @Test
    public void objectFiltersShowHideAndDelete() throws Exception {
        FilterSet filters = new FilterSet();
        // Object filters apply in order and the first match decides: objects 1 and 3 are shown,
        // class Gone is deleted, and every other object is hidden.
        filters.addObjectFilter(objectFilter(SequenceObject.STATE_VISIBLE, "", "1,3"));
        filters.addObjectFilter(objectFilter(SequenceObject.STATE_DELETED, "Gone", ""));
        filters.addObjectFilter(objectFilter(SequenceObject.STATE_HIDDEN, "", ""));
        SequenceDiagramModel m = model(filters,
            "@1 1 void a/Main(1).run(){",
            "@1 2 void a/Hidden(2).h(){", "@1 3 void a/Shop(3).s(){", "@1 }", "@1 }",
            "@1 4 void a/Gone(4).g(){", "@1 5 void a/Shop(3).t(){", "@1 }", "@1 }",
            "@1 }");
        // Hidden(2) is hidden, so Main's call to Shop through it appears as an indirect C12.
        // Gone(4) is deleted together with the Shop.t call inside it. Shop moves to column 2.
        assertEquals("C01 C12 R21 R10", rows(m));
        assertEquals(2, m.getMaxObjectIndex());
        assertEquals("Shop", m.getObject(2).getClassName());
        assertFalse(m.getSequence(0).isIndirect());
        assertTrue(m.getSequence(1).isIndirect());
        assertTrue(m.getSequence(2).isIndirect());
    }

    private static MethodFilter methodFilter(int type, String method) {
        MethodFilter f = new MethodFilter();
        f.setTypeIndex(type);
        f.setMethodCondition(method);
        return f;
    }

    @Test
    public void methodFiltersFoldHideAndDelete() throws Exception {
        FilterSet filters = new FilterSet();
        // Method filters are checked in order, and the first filter whose method condition matches
        // a call decides that call's state.
        filters.getMethodFilters().add(methodFilter(MethodFilter.TYPE_FOLD, "fold"));
        filters.getMethodFilters().add(methodFilter(MethodFilter.TYPE_HIDE, "hide"));
        filters.getMethodFilters().add(methodFilter(MethodFilter.TYPE_DELETE, "del"));
        SequenceDiagramModel m = model(filters,
            "@1 1 void a/Main(1).run(){",
            "@1 2 void a/Shop(2).fold(){", "@1 3 void a/Stock(3).x(){", "@1 }", "@1 } a/Err",
            "@1 4 void a/Shop(2).hide(){", "@1 5 void a/Stock(3).y(){", "@1 }", "@1 }",
            "@1 6 void a/Shop(2).del(){", "@1 7 void a/Stock(3).z(){", "@1 }", "@1 }",
            "@1 }");
        // fold's call and exception return become B11 and Y11 on Main's column, and x disappears.
        // hide's rows go, but y stays as an indirect C12 from Main to Stock. del and z are removed
        // entirely.
        assertEquals("C01 B11 Y11 C12 R21 R10", rows(m));
        assertEquals("fold", m.getSequence(1).getNode().getMethodName());
        assertSame(m.getSequence(1), m.getSequence(2).getPairSequence());
        assertEquals("y", m.getSequence(3).getNode().getMethodName());
        assertTrue(m.getSequence(3).isIndirect());
    }

    @Test
    public void unificationMergesColumnsAndSortersReorderThem() throws Exception {
        FilterSet filters = new FilterSet();
        ObjectUnificationFilter u = new ObjectUnificationFilter();
        u.setClassCondition("Shop");
        filters.getUnificationFilters().add(u);
        SequenceDiagramModel m = model(filters,
            "@1 1 void a/Zed(1).run(){",
            "@1 2 void a/Shop(2).s(){", "@1 3 void a/Shop(3).t(){", "@1 }", "@1 }",
            "@1 4 void b/Alpha(4).u(){", "@1 }",
            "@1 }");
        // Shop(2) and Shop(3) share column 2, so the nested call t prints as C22 and the unified
        // column lists both IDs; Alpha takes column 3.
        assertEquals("C01 C12 C22 R22 R21 C13 R31 R10", rows(m));
        assertTrue(m.getObject(2).isUnified());
        assertArrayEquals(new int[] {2, 3}, m.getObject(2).getIdList());

        // Sorter 2 reorders the columns: Shop moves to column 1 and Alpha to column 3.
        m.setSorter(SequenceObjectSorter.getSorter(2));
        assertEquals("Shop", m.getObject(1).getClassName());
        assertEquals("Alpha", m.getObject(3).getClassName());
    }
}
