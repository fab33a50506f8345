/*
 * Builds call trees from a short call notation, runs the loop and recursion compactor threads on
 * them, and compares each tree's text flattened to one line. The last test loads a log into a tab
 * view, runs its compaction through the SWT event loop, and then unfolds and refolds the resulting
 * loop. The comparator's static flag is reset after each test so that it cannot carry over into
 * the next one.
 */
package bralazo.logcompactor;

import static org.junit.Assert.*;

import bralazo.TestLogs;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.LoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.log.LogFileName;
import bralazo.logcompactor.foldrule.LoopRule;
import bralazo.logcompactor.foldrule.MethodMissingLoopRule;
import bralazo.logcompactor.foldrule.NodeTreeComparator;
import bralazo.logcompactor.foldrule.ObjectDifferenceLoopRule;
import bralazo.logcompactor.foldrule.SimpleLoopRule;
import bralazo.viewer.SequenceDiagramModel;
import bralazo.viewer.SequenceDiagramTabView;
import bralazo.viewer.elements.SequenceLoop;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class CompactorTest {
    /** "A1.run( B2.f() )": A1.run( opens a call on object 1 of class A, ")" returns, "()" both. */
    static CallTree tree(String calls) throws Exception {
        // Each token becomes one log line. ")" becomes an exit; any other token becomes a call
        // whose first letter is the class, the digits up to the dot are the object ID, and the
        // rest is the method. A token ending in "()" also gets its exit, so "B2.f()" gives "1 void
        // p/B(2).f(){" and "}".
        List<String> lines = new ArrayList<String>();
        for (String t : calls.split(" ")) {
            if (t.equals(")")) {
                lines.add("}");
                continue;
            }
            String n = t.replace("(", "").replace(")", "");
            int dot = n.indexOf('.');
            lines.add("1 void p/" + n.charAt(0) + "(" + n.substring(1, dot) + ")" + n.substring(dot) + "(){");
            if (t.endsWith("()")) lines.add("}");
        }
        // The lines carry no "@" thread marker, and the test reads the tree at key 0.
        return TestLogs.read(lines.toArray(new String[0])).getCallTrees().getCallTree(0);
    }

    static String run(CompactorThread t, CallTree tree) throws Exception {
        // Joining before reading the tree ensures the compactor has finished changing it.
        t.start();
        t.join();
        // Tabs, the "void p." prefix and line breaks are removed so that a tree reads as one line
        // with "|" between rows, such as "B(2).f(){|}|".
        return tree.toString().replace("\t", "").replace("void p.", "").replace(System.lineSeparator(), "|");
    }

    static String loop(LoopRule rule, String calls) throws Exception {
        CallTree tree = tree(calls);
        return run(new LoopCompactorThread(rule, tree), tree);
    }

    @After
    public void reset() {
        // compareNotEndedNode is static, so a value set in one test would otherwise affect every
        // later test.
        NodeTreeComparator.compareNotEndedNode = false;
    }

    @Test
    public void shortestRunFirstThenRunsOfLoops() throws Exception {
        // The adjacent pair B.b B.b folds into loop 2 first; A.a followed by that loop then
        // repeats, so it folds into an outer loop 2.
        assertEquals("loop 2 {|A(1).a(){|}|loop 2 {|B(1).b(){|}|}|}|",
                loop(new SimpleLoopRule(5), "A1.a() B1.b() B1.b() A1.a() B1.b() B1.b()"));
    }

    @Test
    public void objectDifferenceGathersIds() throws Exception {
        // Three calls of f on objects 2, 3 and 4 fold into one loop whose call prints "*" in place
        // of the ID and keeps all three IDs.
        CallTree tree = tree("B2.f() B3.f() B4.f()");
        assertEquals("loop 3 {|B( * ).f(){|}|}|",
                run(new LoopCompactorThread(new ObjectDifferenceLoopRule(5), tree), tree));
        LoopNode l = (LoopNode) tree.getTopNodeList().get(0);
        assertTrue(l instanceof ObjectDifferenceLoopNode);
        assertEquals(Arrays.asList(2, 3, 4), new ArrayList<Integer>(((CallNode) l.getChildren().get(0)).getId()));
        // objects differ: not a simple loop
        assertEquals("B(2).f(){|}|B(3).f(){|}|", loop(new SimpleLoopRule(5), "B2.f() B3.f()"));
    }

    @Test
    public void methodMissingMarksBranches() throws Exception {
        // The sequence is A.a B.b C.c, then A.a C.c, then A.a B.b C.c, which gives three
        // iterations with B.b marked "?" because it is missing from one of them; X.x follows the
        // loop and stays outside it.
        assertEquals("loop 3 {|A(1).a(){|}|? B(1).b(){|}|C(1).c(){|}|}|X(1).x(){|}|",
                loop(new MethodMissingLoopRule(5), "A1.a() B1.b() C1.c() A1.a() C1.c() A1.a() B1.b() C1.c() X1.x()"));
    }

    @Test
    public void notEndedCallComparedOnlyWhenSet() throws Exception {
        // The last token "B2.f(" opens a call that never exits. With the flag false that call
        // stays outside the loop; with the flag true it joins as a third iteration.
        String calls = "B2.f() B2.f() B2.f(";
        assertEquals("loop 2 {|B(2).f(){|}|}|B(2).f(){|}|", loop(new SimpleLoopRule(5), calls));
        NodeTreeComparator.compareNotEndedNode = true;
        assertEquals("loop 3 {|B(2).f(){|}|}|", loop(new SimpleLoopRule(5), calls));
    }

    @Test
    public void nestedLoopsMergeCounts() throws Exception {
        // The inner loops of 3 and 5 iterations merge under the outer loop 2 and print as "3-5",
        // while the second iteration's inner loop keeps its own count of 5.
        CallTree tree = tree("A1.o( B1.i() B1.i() B1.i() ) A1.o( B1.i() B1.i() B1.i() B1.i() B1.i() )");
        assertEquals("loop 2 {|A(1).o(){|loop 3-5 {|B(1).i(){|}|}|}|}|",
                run(new LoopCompactorThread(new SimpleLoopRule(5), tree), tree));
        List<List<Node>> its = ((LoopNode) tree.getTopNodeList().get(0)).getIterations();
        assertEquals(Arrays.asList(5), ((LoopNode) its.get(1).get(0).getChildren().get(0)).getLoopNums());
    }

    @Test
    public void recursionFoldsInnerCall() throws Exception {
        // f on A(1) is reached again through B(2) on A(3), so both calls print "Recursive"; A(3)
        // is the recorded recursive point and is marked behind.
        CallTree tree = tree("A1.f( B2.g( A3.f( A4.f() ) ) )");
        assertEquals("Recursive A(1).f(){|B(2).g(){|Recursive A(3).f(){|A(4).f(){|}|}|}|}|",
                run(new RecursiveCallCompactorThread(tree), tree));
        CallNode top = (CallNode) tree.getTopNodeList().get(0);
        CallNode inner = top.getRecursivePoints().get(0);
        assertEquals(3, inner.getFirstID());
        assertTrue(inner.isBehind());
    }

    @Test
    public void tabViewFoldsAndUnfoldsTheLoop() throws Exception {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        SequenceDiagramTabView view = new SequenceDiagramTabView(shell);
        // run calls f on B(2) three times, which gives 8 rows: run's call, three call and return
        // pairs, and run's return.
        view.loadFile(new LogFileName(TestLogs.write("@1 1 void p/A(1).run(){",
            "@1 2 void p/B(2).f(){", "@1 }", "@1 3 void p/B(2).f(){", "@1 }", "@1 4 void p/B(2).f(){", "@1 }", "@1 }")));
        SequenceDiagramModel model = TestLogs.activeModel(view);
        assertEquals(8, model.getSequenceNum());
        // The row count changes only after events are dispatched, so the event loop is pumped
        // until the count leaves 8 or five seconds pass, and then drained.
        view.getCompactionProcess(1).execute();
        for (long end = System.currentTimeMillis() + 5000; model.getSequenceNum() == 8 && System.currentTimeMillis() < end;) {
            display.readAndDispatch();
        }
        while (display.readAndDispatch()) {
        }
        // After folding, run's call, one loop holding a single call and its return, and run's
        // return leave 4 rows; the loop covers rows 1 to 2, hangs under run's column 1, and is
        // nested one level deep.
        assertEquals(4, model.getSequenceNum());
        assertEquals(1, model.getLoopNum());
        SequenceLoop l = model.getLoop(0);
        assertEquals(1, l.getStart());
        assertEquals(2, l.getEnd());
        assertSame(model.getObject(1), l.getParentObject());
        assertEquals(1, l.getDepth());
        assertEquals(1, model.getMaxLoopDepth());
        LoopNode loop = l.getNode();
        assertEquals(3, loop.getLoopNum(0));
        // Unfolding brings back all 8 rows, and the model then reports three loop entries, the
        // third covering rows 5 and 6; refolding restores 4 rows and 1 loop.
        loop.setFold(false);
        assertEquals(8, model.getSequenceNum());
        assertEquals(3, model.getLoopNum());
        assertEquals(5, model.getLoop(2).getStart());
        assertEquals(6, model.getLoop(2).getEnd());
        loop.setFold(true);
        assertEquals(4, model.getSequenceNum());
        assertEquals(1, model.getLoopNum());
        shell.dispose();
    }
}
