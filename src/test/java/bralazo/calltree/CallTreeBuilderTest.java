/*
 * Checks how the builder handles an exit that finds no open call on its thread. An exit whose
 * returnTo names a caller wraps the earlier top-level calls into that caller, and an exit without
 * a caller is dropped.
 */
package bralazo.calltree;

import static org.junit.Assert.*;

import bralazo.TestLogs;

import org.junit.Test;

public class CallTreeBuilderTest {

    @Test
    public void exitWithEmptyStackAdoptsEarlierTopLevelCalls() throws Exception {
        // x and y each return to Main(9).run while no run call is open, and the final exit with
        // returnTo -1 closes run, so run becomes the single top node with both calls as its
        // children.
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

    @Test
    public void exitWithNoKnownCallerIsSkippedAndNullReturnToIsNotAdopted() throws Exception {
        // The first exit comes before any call and adds nothing. x ends with returnTo -1 and stays
        // top level, while y, which returns to run, is wrapped by run.
        CallTree tree = TestLogs.read(
            "@1 } returnTo: -1",
            "@1 1 void a/B(1).x(){",
            "@1 } returnTo: -1",
            "@1 2 void a/C(2).y(){",
            "@1 } returnTo: @1 0 void a/Main(9).run()",
            "@1 }").getCallTrees().getCallTree(1);
        assertEquals(2, tree.getTopNodeList().size());
        assertEquals("x", ((CallNode) tree.getTopNodeList().get(0)).getMethodName());
        CallNode run = (CallNode) tree.getTopNodeList().get(1);
        assertEquals("run", run.getMethodName());
        assertEquals("y", ((CallNode) run.getChildren().get(0)).getMethodName());
    }
}
