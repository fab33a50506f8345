/*
 * Reads a small two-thread log end to end and checks the call trees it produces, the line parser's
 * null result for malformed lines, and the exception thrown when the log file is missing.
 */
package bralazo.log;

import static org.junit.Assert.*;

import bralazo.TestLogs;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTree;
import bralazo.calltree.CallTreeGroup;
import bralazo.log.java.JavaTypeManager;

import org.junit.Test;

public class BralazoLogTest {

    @Test
    public void logBecomesOneCallTreePerThread() throws Exception {
        // In thread 1, order calls count and take, and take ends with sample/OutOfStock. The
        // "@thread2" line names thread 2 "worker", and the blank line sits inside thread 2's open
        // call.
        BralazoLog log = TestLogs.read(
            "@1 1 void sample/Shop(5).order(String,int){",
            "@1 2 From:7 int sample/Stock(0).count(java/lang/String){",
            "@1 } returnTo: @1 1 void sample/Shop(5).order(String,int)",
            "@1 3 From:8 void sample/Stock(6).take(){",
            "@1 } sample/OutOfStock returnTo: @1 1 void sample/Shop(5).order(String,int)",
            "@1 } returnTo: -1",
            "@thread2=\"worker\"",
            "@2 4 void sample/Mailer(7).send(){",
            "",
            "@2 }");
        CallTreeGroup trees = log.getCallTrees();
        // Tree keys are the thread numbers after "@". Thread 1 has no name line, so its name
        // defaults to "thread 1".
        assertArrayEquals(new int[] {1, 2}, trees.treeKeys());
        CallTree main = trees.getCallTree(1);
        assertEquals("thread 1", main.getName());
        assertEquals("worker", trees.getCallTree(2).getName());

        assertEquals(1, main.getTopNodeList().size());
        CallNode order = (CallNode) main.getTopNodeList().get(0);
        assertEquals(CallNode.EXIT_NORMAL, order.getExitMode());
        CallNode count = (CallNode) order.getChildren().get(0);
        CallNode take = (CallNode) order.getChildren().get(1);
        assertSame(order, count.getParent());
        // Stock(0) keeps object ID 0. The static call ID is negative here, and the call index is
        // the number that follows the thread marker, which is 2 for count.
        assertEquals(0, count.getFirstID());
        assertTrue(count.getStaticCallID() < 0);
        assertEquals(2, count.getCallIndex());
        assertEquals(CallNode.EXIT_EXCEPTION, take.getExitMode());
        assertEquals("sample/OutOfStock", take.getExceptionName());

        String n = System.getProperty("line.separator");
        // toString writes "/" as "." in class names, indents each child by one tab, and appends
        // the exception name in parentheses after the closing brace; lines end with the platform
        // separator.
        assertEquals("void sample.Shop(5).order(String,int){" + n
            + "\tint sample.Stock(0).count(java.lang.String){" + n + "\t}" + n
            + "\tvoid sample.Stock(6).take(){" + n + "\t}(sample/OutOfStock)" + n
            + "}" + n, main.toString());
    }

    @Test
    public void parserErrorPaths() {
        TextLogLineParser p = new TextLogLineParser(new JavaTypeManager());
        // Each malformed line yields null: a thread line without "=", a thread number that is not
        // numeric, and text placed before "}" on an exit.
        assertNull(p.parseLine("@thread1 main"));
        assertNull(p.parseLine("@threadx=main"));
        assertNull(p.parseLine("@1 x}"));
        MethodExitEntry exit = (MethodExitEntry) p.parseLine("@3 } returnTo: -1");
        assertEquals(3, exit.getThreadIndex());
        assertNull(exit.getCaller());
        ThreadStartEntry t = (ThreadStartEntry) p.parseLine("@thread4=pool");
        assertEquals("pool", t.getName());
        assertEquals(4, t.getIndex());
    }

    @Test(expected = java.io.UncheckedIOException.class)
    public void unreadableFileFails() {
        // Constructing the TextLogFile on a missing path already throws, before any line is read.
        new TextLogFile(new LogFileName("/nonexistent/x.log"));
    }
}
