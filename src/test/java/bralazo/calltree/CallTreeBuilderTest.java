package bralazo.calltree;

import static org.junit.Assert.*;

import bralazo.TestLogs;

import org.junit.Test;

public class CallTreeBuilderTest {

    @Test
    public void exitWithEmptyStackAdoptsEarlierTopLevelCalls() throws Exception {
        CallTree tree = TestLogs.read(
            "@1 1 void a/B(1).x(){",
            "@1 } returnTo: @1 0 void a/Main(9).run()",
            "@1 2 void a/C(2).y(){",
            "@1 } returnTo: @1 0 void a/Main(9).run()",
            "@1 } returnTo: -1").getCallTrees().getCallTree(1);
        assertEquals(1, tree.getTopNodeList().size());
        CallNode run = (CallNode) tree.getTopNodeList().get(0);
        assertEquals("run", run.getMethodName());
        assertEquals(9, run.getFirstID());
        assertEquals(CallNode.EXIT_NORMAL, run.getExitMode());
        assertEquals(2, run.getChildren().size());
        assertSame(run, run.getChildren().get(1).getParent());
    }

    /** The moves SequenceDiagramDrawer.extractSelectedModel makes on a bar's children. */
    @Test
    public void iteratorMovesEveryChildIntoTheBlock() throws Exception {
        CallTree tree = TestLogs.read(
            "@1 1 void a/B(1).x(){", "@1 2 void a/C(2).p(){", "@1 }",
            "@1 3 void a/C(2).q(){", "@1 }", "@1 4 void a/C(2).r(){", "@1 }", "@1 }")
            .getCallTrees().getCallTree(1);
        Node bar = tree.getTopNodeList().get(0);
        Object[] before = bar.getChildren().toArray();
        CallTreeIterator it = bar.nodeIterator();
        BlockNode block = new BlockNode(tree);
        Node child = it.nextNode();
        it.set(block);
        block.addChild(child);
        while (it.hasNext()) {
            block.addChild(it.nextNode());
        }
        assertEquals(1, bar.getChildren().size());
        assertSame(block, bar.getChildren().get(0));
        assertSame(bar, block.getParent());
        assertArrayEquals(before, block.getChildren().toArray());

        CallTree sub = block.extractSubtree();
        assertEquals(3, sub.getTopNodeList().size());
        assertNotSame(before[0], sub.getTopNodeList().get(0));
        assertSame(sub, sub.getTopNodeList().get(0).getCallTree());
        assertNull(sub.getTopNodeList().get(0).getParent());
    }
}
