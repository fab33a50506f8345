/*
 * Represents one method call as a node of a call tree. It keeps the called method's data, the set
 * of object IDs the call stands for (with the first one kept apart), a sequence index, how the
 * call ended, and recursion and branch flags. Class, package, method and argument information is
 * always read through the stored MethodData rather than copied into the node. toString(int)
 * renders the node and its children recursively as indented text built from getStartString and
 * getEndString. getNewInstance makes a fresh node with the same method, IDs, index and exit mode.
 */
package bralazo.calltree;

import bralazo.log.MethodData;
import bralazo.log.Type;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * メソッド呼び出しを表す木のノードです。
 *<br>
 * メソッド名やメソッドの引数、戻り値などの情報を保持します。
 */
public class CallNode extends Node {
    /** 戻っていない状態を示す定数です(0) */
    public static final int NOT_EXIT = 0;
    /**通常終了を示す定数です(1) */
    public static final int EXIT_NORMAL = 1;
    /**例外投下を示す定数です(2) */
    public static final int EXIT_EXCEPTION = 2;
    
    private List<CallNode> recursivePoints = new LinkedList<CallNode>();//再帰呼び先
    private boolean isRecursive = false;//再帰かどうか
    private boolean isBranch = false;//分岐かどうか
    /**
     * exitMode starts at 0, which is NOT_EXIT, until setExitMode is called; callIndex is the
     * sequence number given to the constructor.
     */
    private int exitMode, callIndex;
    private final MethodData method;
    /**
     * A TreeSet keeps the IDs sorted and drops duplicates, so adding an ID that is already present
     * leaves the size unchanged.
     */
    private Set<Integer> id = new TreeSet<Integer>();
    private int firstID;
    /**
     * 0 means no static call ID has been assigned to this node.
     */
    private int staticCallID;
    private String exception = null;

    /**
     * オブジェクトIDとメソッド呼出しのデータからCallNodeオブジェクトを構築します．
     */
    public CallNode(CallTree tree, MethodData method, int objectID, int index) {
        super(tree);
        callIndex = index;
        
        this.method = method;

        firstID = objectID;
        id.add(objectID);
        this.staticCallID = 0; // 初期値ではSTATIC_OBJECT_ID由来ではない 
    }

    /**
     * オブジェクトIDの集合とメソッド呼出しのデータからCallNodeオブジェクトを構築します．
     */
    public CallNode(CallTree tree, MethodData method, Set<Integer> ids, int index) {
        super(tree);
        callIndex = index;
        
        this.method = method;

        // The set must not be empty, or next() throws NoSuchElementException; firstID is whichever
        // element the given set's iterator yields first.
        firstID = ids.iterator().next();
        // The IDs are copied into this node's own TreeSet, so later changes to the caller's set do
        // not affect this node.
        id.addAll(ids);
        this.staticCallID = 0; // 初期値ではSTATIC_OBJECT_ID由来ではない 
    }

    
    /**
     * このCallNodeオブジェクトを作成するきっかけとなったオブジェクトのIDを返します.
     * @return オブジェクトID
     */
    public int getFirstID() {
        return firstID;
    }

    /**
     * 仮想静的オブジェクトのIDを返します.
     * @return ID
     */
    public int getStaticCallID() {
        return staticCallID;
    }
    /**
     * 仮想静的オブジェクトのIDをセットします.
     * @param value ID
     */
    public void setStaticCallID(int value) {
        staticCallID = value;
    }
    
    /**
     * 呼び出し先メソッドを取得します．
     */
    public MethodData getMethod() {
        return method;
    }
    
    /**
     * クラス名を取得します。
     * @return クラス名
     */
    public String getClassName() {
        return getMethod().getBelongClass().getName();
    }

    /**
     * クラス名（フルクラス）を取得します。
     * @return フルクラス名
     */
    public String getFullClassName() {
        return getMethod().getBelongClass().getFullName();
    }

    /**
     * ネームスペースを取得します
     * @return ネームスペース
     */
    public String getPackageName() {
        return getMethod().getBelongClass().getNameSpace();
    }

    /**
     * 名前空間を取得します
     * @return 名前空間
     */
    public String getNameSpace() {
        return getMethod().getBelongClass().getNameSpace();
    }
    
    /**
     * Replaces the ID set reference outright; clone uses it to give the copy its own set.
     */
    private void setId(Set<Integer> id) {
        this.id = id;
    }
    
    /**
     * 同じクラス名とメソッド名を持つインスタンスが複数ある場合に、IDを追加します。
     * @param id
     */
    public void addId(int id) {
        this.id.add(id);
    }
    
    /**
     * 同じクラス名とメソッド名を持つインスタンスが複数ある場合に、IDを追加します。
     * @param id
     */
    public void addId(Set<Integer> id) {
        Iterator<Integer> i = id.iterator();
        while(i.hasNext()) {
            Integer j = i.next();
            this.id.add(j);
        }
    }

    /**
     * メソッド名を取得します。
     * @return メソッド名
     */
    public String getMethodName() {
        return getMethod().getName();
    }
    
    /**
     * オブジェクトのIDを取得します。
     * @return
     */
    public Set<Integer> getId() {
        // Returns the node's own set, not a copy, so changes made through it change this node.
        return id;
    }
    
    /**
     * 引数の型を取得します。
     * @return 引数の型の配列
     */
    public Type[] getArgumentTypes() {
        return getMethod().getArgumentTypes();
    }

    /**
     * 引数の型のString配列を取得します。
     * @return 引数の型のString配列
     */
    public String[] getSimpleArgumentTypeNames() {
        // Uses the short type names, while getArgumentTypeNames below uses the full names.
        Type[] types = getMethod().getArgumentTypes();
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].getSimpleTypeName();
        }
        return typeNames;
    }
    

    /**
     * 引数の型のString配列を取得します。
     * @return 引数の型のString配列
     */
    public String[] getArgumentTypeNames() {
        Type[] types = getMethod().getArgumentTypes();
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = types[i].getTypeName();
        }
        return typeNames;
    }
    
    /**
     * 引数の数を取得します。
     * @return 引数の数
     */
    public int getArgc() {
        return getMethod().getArgumentTypes().length;
    }
    
    /**
     * この呼び出しの戻り値の型の名前を返します。
     * @return 戻り値の型
     */
    public String getReturnTypeName() {
        return getMethod().getReturnType().getTypeName();
    }
    
    /**
     * 下位のノード(自分も含むので1)を返します。
     */
    public int getCallNodeNum() {
        // A call node counts only itself, and getCallNode returns this node whatever index is
        // passed.
        return 1;
    }

    /**
     * 自分自身のノードを返します。
     * @param i
     * @return
     */
    public CallNode getCallNode(int i) {
        return this;
    }

    /**
     * このノードをクローンします
     */
    public Object clone() throws CloneNotSupportedException {
        CallNode clone = (CallNode) super.clone();
        // The clone gets a new set holding the same IDs, so adding IDs to one node does not change
        // the other.
        Set<Integer> clone_set = new TreeSet<Integer>();
        clone_set.addAll(this.getId());
        clone.setId(clone_set);

        return clone;
    }

    /**
     * 再帰呼出し先を追加する。
     * @param node
     */
    public void addRecursivePoint(CallNode node) {
        recursivePoints.add(node);
    }

    /**
     * 再帰呼出し先のリストを取得します。
     * @return
     */
    public List<CallNode> getRecursivePoints() {
        return recursivePoints;
    }

    /**
     * 再帰しているかどうかを設定します。
     * @param bool
     */
    public void setRecursive(boolean bool) {
        isRecursive = bool;
    }

    /**
     * setRecursive(boolean)で設定された真偽値を返します。
     * @return
     */
    public boolean isRecursive() {
        return isRecursive;
    }


    /**
     * 分岐かどうかを設定します。
     * @param bool
     */
    public void setBranch(boolean bool) {
        isBranch = bool;
    }

    /**
     * 分岐かどうかを返します。
     * @return
     */
    public boolean isBranch() {
        return isBranch;
    }

    /**
     * 文字列表現を返します。
     */
    public String toString() {
        return toString(0);
    }

    /**
     * クラス名、メソッド名、引数の型、戻り値の型、ObjectIDを子ノードとともに表示します。
     */
    public String toString(int indentLevel) {
        String lineSeparator = System.getProperty("line.separator");
        
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < indentLevel; i++) {
            stringBuffer.append("\t");
        }

        // Each child is rendered one level deeper and followed by a line separator. For example,
        // at level 1 the output is a tab and the start string, then each child starting with two
        // tabs, then a tab and "}".
        stringBuffer.append(getStartString() + lineSeparator);
        
        if (hasChildren()) {
            Iterator<Node> i = getChildren().iterator();
            while (i.hasNext()) {
                stringBuffer.append(i.next().toString(indentLevel + 1) + lineSeparator);
            }
        }

        for (int i = 0; i < indentLevel; i++) {
            stringBuffer.append("\t");
        }
        stringBuffer.append(getEndString());
        
        return stringBuffer.toString();
    }
    
    /**
     * Builds the opening line. For example, a branch node returning int in package p, class C,
     * single ID 5, method m with arguments int and String gives "? int p.C(5).m(int,String){".
     */
    public String getStartString() {
        StringBuffer stringBuffer = new StringBuffer();
        if(isBranch()) {
            stringBuffer.append("? ");
        }
        
        if(isRecursive()) {
            stringBuffer.append("Recursive ");
        }
    
        stringBuffer.append(getReturnTypeName() + " ");
        // An empty package name leaves out both the name and its trailing dot.
        if(!getPackageName().equals("")) {
            stringBuffer.append(getPackageName() + ".");
        }
        
        Iterator<Integer> iter = id.iterator();
        // A node that stands for several objects shows "( * )" instead of a single ID.
        if(id.size() == 1) {
            stringBuffer.append(getClassName() + "(" + iter.next() + ")." + getMethodName() + "(");
        } else {
            stringBuffer.append(getClassName() + "( * )." + getMethodName() + "(");
        }
        
        Type[] args = getArgumentTypes();
        for(int i=0;i<args.length;i++) {
            stringBuffer.append(args[i].getTypeName() + ",");
        }
        // 末尾のカンマを取り除く
        if(args.length > 0) {
            // Drops the comma after the last argument type; a method with no arguments gives
            // "m(){".
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        stringBuffer.append("){");
        
        return stringBuffer.toString();
    }
        
    /**
     * Gives "}" for a call with no exception name, or "}(Name)" when an exception name is set.
     */
    public String getEndString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("}");
        if(getExceptionName() != null) {
        	stringBuffer.append("(");
        	stringBuffer.append(getExceptionName());
        	stringBuffer.append(")");
        }
        return stringBuffer.toString();
    }

    public boolean isConstructor() {
        return getMethod().isConstructor();
    }
    
    public int getDefaultLogSize() {
        return 2;
    }

    public Node getNewInstance() {
        // The constructor copies the ID set. Branch and recursive flags, the exception name, the
        // static call ID and the recursive points are not carried over.
        CallNode node = new CallNode(getCallTree(), getMethod(), getId(), callIndex);
        node.setExitMode(this.getExitMode());
        return node;
    }
    /**
     * このノードにあるcallIndexを取得する
     */
    public int getCallIndex() {
        return callIndex;
    }

    /**
     * 戻ったことがあるかどうかを判定します
     */
    public boolean isEnded() {
        // True for both EXIT_NORMAL and EXIT_EXCEPTION.
        if(getExitMode() != CallNode.NOT_EXIT) {
            return true;
        }
        return false;
    }

    /**
     * Walks up past any ancestors that are not CallNodes and returns the nearest one, or null once
     * the root is passed.
     */
    public CallNode getCallParent() {
        Node p = getParent();
        if(p == null) return null;
        
        if(p instanceof CallNode) {
            return (CallNode)p;
        } else {
            p = p.getParent();
            while(p != null) {
                if(p instanceof CallNode) {
                    return (CallNode)p;
                }
                p = p.getParent();
            }
        }
        return null;
    }

    public int getExitMode() {
        return exitMode;
    }

    public void setExitMode(int exitMode) {
        this.exitMode = exitMode;
    }

    /**
     * Null unless setException was called, which happens for calls that ended by throwing.
     */
    public String getExceptionName() {
    	return exception;
    }
    
    public void setException(String exception) {
    	this.exception = exception;
    }
}
