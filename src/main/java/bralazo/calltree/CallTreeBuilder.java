package bralazo.calltree;

import bralazo.log.MethodCallEntry;
import bralazo.log.MethodData;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

/**
 * 個々のスレッドについてのCallTreeを構築します
 * メソッド呼び出しログからCallTreeを構築する流れにおいて、メソッド呼び出しログ1行ごとに
 * 適切な処理を行い、1つのスレッドに対して1つのCallTreeオブジェクトを構築するクラスです。
 * BralazoLogクラスのconstructCallTreesメソッド中で使用されます。
 */

public class CallTreeBuilder {
	private Stack<CallNode> callStack;	//メソッド呼び出し玉を格納するスタックです
	private CallTree tree;
	private CallTreeGroup group; // このCallTreeBuilderを所有するgroup
	private int methodCallNum = 0;
	private Map<CallNode, MethodCallEntry> returnToMap = new HashMap<CallNode, MethodCallEntry>();
	private MethodCallEntry theLastReturnTo;
	/**
	 * コンストラクタです
	 */
	public CallTreeBuilder(CallTreeGroup group) {
		this.callStack = new Stack<CallNode>();
		this.group = group;
		this.tree = new CallTree();
	}

	public CallTree getTree() {
		return tree;
	}
	
	/** 現在のコールスタックの上のコールノードを取得します
	 * 
	 */
	public CallNode getCurrentCallNode() {
		if(callStack.isEmpty()) return null;
		return callStack.peek();
	}
	
	/**
	 * 現在のスレッドで現在のメソッド実行中のメソッドたちの呼び出し履歴をすべて返します
	 * @return　呼び出し履歴の集合
	 */
	public Stack<CallNode> getCurrentCallStack() {
		return callStack;
	}
	
	/**
	 * メソッド呼び出しログから、呼び出し関係を捕らえます
	 * @param callerID メソッドを呼び出したオブジェクトID
	 * @param calleeID メソッドを呼び出されたオブジェクトID
	 */
	private void processCall(int callerID, int calleeID){
		group.registerCall(callerID, calleeID);
	}

    /**
     * Runs when an exit arrives with an empty stack, so the returning call has no open caller. It
     * builds that caller from the last recorded returnTo and moves under it every top-level node
     * that returned to the same method and object ID. theLastReturnTo must be non-null; a top-level
     * node whose returnTo is null stays where it is.
     */
    public void pushNewCaller() {
        CallNode newNode = new CallNode(tree, theLastReturnTo.getMethod(), theLastReturnTo.getObjectId(), theLastReturnTo.getMethodCallCount());
        ListIterator<Node> siblings = tree.getTopNodeList().listIterator();
        while(siblings.hasNext()) {
            CallNode n = (CallNode)siblings.next();
            MethodCallEntry returnTo = returnToMap.get(n);
            if(returnTo != null && returnTo.getMethod().equals(theLastReturnTo.getMethod()) && returnTo.getObjectId() == theLastReturnTo.getObjectId()) {
                siblings.remove();
                newNode.addChild(n);
            }
        }
        tree.getTopNodeList().add(newNode);
        getCurrentCallStack().push(newNode);

        methodCallNum++;
    }
    
	/**
	 * メソッド呼び出しログの return_to 行の呼び出しにともなう処理を行います
	 * @param returnTo 戻り先の呼び出し
	 * @param exception 例外で終了した場合の例外名、通常終了ならnull
	 */
	public CallNode methodExit(MethodCallEntry returnTo, String exception) {

		// Ensures there is a node to pop for this exit. With no earlier returnTo, the method this
		// exit closes is unknown, so the exit is skipped.
		if(callStack.isEmpty()) {
		    if(theLastReturnTo == null) {
		        theLastReturnTo = returnTo;
		        return null;
		    }
		    pushNewCaller();
		}
		
		CallNode current = getCurrentCallNode();
		if(current != null){
			if(returnTo != null) {
				processCall(returnTo.getObjectId(), current.getFirstID());
			}
			if(exception == null) {
				current.setExitMode(CallNode.EXIT_NORMAL);
			} else {
				current.setExitMode(CallNode.EXIT_EXCEPTION);
				current.setException(exception);
			}
			// Only outermost nodes record their returnTo. pushNewCaller later uses it to adopt
			// them.
			if(getCurrentCallStack().size() == 1) {
				returnToMap.put(current, returnTo);
			}
		}

        // Stored even when null; the next exit on an empty stack builds its caller from it, or is
        // skipped when it is null.
        theLastReturnTo = returnTo;
        return getCurrentCallStack().pop();
	}
	
	/**
	 * メソッド呼び出しログの call 行の呼び出しにともなう処理を行います
	 * @param method 呼び出されたメソッド
	 * @param id 呼び出されたオブジェクトID
	 * @param methodCallCount call 行の通し番号
	 * @returns 構築された CallNode
	 */
	public CallNode methodCall(MethodData method, int id, int methodCallCount){
		// -1 means the log gave no call number, so the group supplies one.
		if(methodCallCount == -1) {
			methodCallCount = this.group.getNextCallIndex();
		}
		CallNode newNode = new CallNode(tree, method, id, methodCallCount);
		// Object ID 0 is treated as a static call. Each such call gets a fresh ID from the object
		// graph, and that ID replaces 0 on either side when the call is registered.
		if (id == 0) {
			int calleeID = this.group.getObjectGraph().getNewStaticCallID();
			newNode.setStaticCallID(calleeID);
		}
		CallNode current = getCurrentCallNode();
		if(current != null) {
			current.addChild(newNode);
			int calleeID = id;
			if (calleeID == 0) {
				calleeID = newNode.getStaticCallID();
			}
			int callerID = current.getFirstID();
			if (callerID == 0) {
				callerID = current.getStaticCallID();
			}
			processCall(callerID, calleeID);
		} else {
			// With no open call, the node starts a new top-level tree.
			tree.getTopNodeList().add(newNode);
		}
		getCurrentCallStack().push(newNode);
		methodCallNum ++;
		return newNode;
	}		

}
