/*
 * Turns the entries of one log file into per-thread call trees as soon as it is constructed. Each
 * call and exit entry is routed, by its thread index, to that thread's CallTreeBuilder. Thread
 * start entries are gathered on the way and used at the end to name the trees.
 */
package bralazo.log;

import bralazo.calltree.CallTreeBuilder;
import bralazo.calltree.CallTreeGroup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BralazoLog {
    private LogFile logfile;
    private CallTreeGroup trees;
    public BralazoLog(LogFile logfile) {
        this.logfile = logfile;
        
        // コールツリーを構築
        constructCallTrees(logfile.getEntries());
    }
    
    public LogFileName getFileInfo(){
        return logfile.getFilename();
    }
    
    public String getFileName(){
        return logfile.getFilename().getFileObject().getAbsolutePath();
    }

    /**
     * Entries must arrive in log order, since each builder keeps a call stack that call entries
     * push and exit entries pop.
     */
    private void constructCallTrees(Iterator<LogEntry> entries) {
        CallTreeGroup trees = new CallTreeGroup();
        Set<ThreadStartEntry> threadNames = new HashSet<ThreadStartEntry>();
        
        while(entries.hasNext()) {
            LogEntry entry = entries.next();
            EntryType type = entry.getEntryType();

            if(type == EntryType.METHOD_CALL) {
                MethodCallEntry call = (MethodCallEntry)entry;
                int threadIndex = call.getThreadIndex();
                MethodData method = call.getMethod();
                CallTreeBuilder builder = trees.getCallTreeBuilder(threadIndex);
                builder.methodCall(method, call.getObjectId(), call.getMethodCallCount());
            } else if(type == EntryType.METHOD_EXIT) {
                MethodExitEntry exit = (MethodExitEntry)entry;
                int threadIndex = exit.getThreadIndex();
                CallTreeBuilder builder = trees.getCallTreeBuilder(threadIndex);
                // A null exception name marks a normal exit; the caller entry can itself be null
                // when the line had no return target.
                builder.methodExit(exit.getCaller(), null);
            } else if(type == EntryType.METHOD_EXIT_BY_EXCEPTION) {
                MethodExitByThrowExceptionEntry exception = (MethodExitByThrowExceptionEntry)entry;
                int threadIndex = exception.getThreadIndex();
                CallTreeBuilder builder = trees.getCallTreeBuilder(threadIndex);
                builder.methodExit(exception.getCaller(), exception.getExceptionName());
            } else if(type == EntryType.THREAD_START) {
                ThreadStartEntry start = (ThreadStartEntry)entry;
                // スレッド名を保存
                threadNames.add(start);
            }
        }
        
        for(ThreadStartEntry th: threadNames) {
            // スレッド名をセット
            if(trees.hasCallTree(th.getIndex())) {
                trees.getCallTree(th.getIndex()).setName(th.getName());
            }
        }
        this.trees = trees;
    }

    public CallTreeGroup getCallTrees() {
        return trees;
    }
    
}
