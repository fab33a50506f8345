/*
 * Parses one text log line into a log entry. A line starting with "@thread" names a thread, a line
 * containing "}" is a method exit, and any other line is a method call. Call lines hold an
 * optional "@thread" token, a timestamp, an optional "From:" caller location, the return type and
 * a "Class(objectID).method(args)" token. Exit lines hold an optional thread token, then "}", then
 * nothing, "returnTo:" followed by a call description, or an exception name that may itself be
 * followed by "returnTo:". Unparseable numbers fall back to defaults.
 */
package bralazo.log;

import bralazo.log.java.JavaMethod;
import bralazo.log.java.JavaType;
import bralazo.log.java.JavaTypeManager;

import java.util.StringTokenizer;

/**
 * テキスト形式の個々のログの行をパースするクラスです。
 */
public class TextLogLineParser {

    /** {@link MethodCallEntry} の callerInfo として、該当する "return_to" 行がなかった場合の定数 */
    private static final long CALLER_NONE = -1;
    
    /** スレッド開始の各行の開始文字列です */
    private static final String THREAD_START = "@thread";

    /**
     * The thread index used when a line has no "@" prefix or the number cannot be parsed.
     */
    private final int DEFAULT_THREAD_INDEX = 0;

    /** 型情報を管理するクラス */
    private JavaTypeManager typeManager;
    
    /**
     * @param typeManager 型情報のオブジェクト
     */
    public TextLogLineParser(JavaTypeManager typeManager){
        this.typeManager = typeManager;
    }

    public LogEntry parseLine(String line) {
        if((line.startsWith(THREAD_START))){
            return parseThreadEvent(line);
        } else if(line.indexOf("}") >= 0){
            return parseExitEvent(line);
        } else {
            assert(line.endsWith("{"));
            return parseEnterEvent(line);
        }
    }
    
    /**
     * 文字列を適切な int 値に変換する
     * @param s 文字列
     * @param defaultValue 文字列がパース不能だったときの値
     * @return
     */
    private int parseInt(String s, int defaultValue){
        try{
            return Integer.valueOf(s);
        } catch (NumberFormatException e){
            return defaultValue;
        }        
    }

    /**
     * 文字列を適切な long 値に変換する
     * @param s 文字列
     * @param defaultValue 文字列がパース不能だったときの値
     * @return
     */
    private long parseLong(String s, long defaultValue){
        try{
            return Long.valueOf(s);
        } catch (NumberFormatException e){
            return defaultValue;
        }        
    }

    /**
     * methodCall 行として文字列をパースします。
     * @param line 行
     * @return methodCall 行に対応するオブジェクト
     */
    private MethodCallEntry parseEnterEvent(String line){
        final String FROM = "From:";

        // Tokens are split on single spaces, so the signature must be one token with no spaces
        // inside it.
        String[] tokens = line.split(" ");
        int idx = 0;
        int threadID;
        if(tokens[idx].startsWith("@")){
            threadID = parseInt(tokens[idx].substring(1), DEFAULT_THREAD_INDEX);
            ++idx;
        } else {
            threadID = DEFAULT_THREAD_INDEX;
        }
        int timestamp = parseInt(tokens[idx++], 0);

        long callerLocation;
        if(tokens[idx].startsWith(FROM)){
            callerLocation = parseLong(tokens[idx].substring(FROM.length()), 
                        CALLER_NONE);
            ++idx;
        } else {
            callerLocation = CALLER_NONE;
        }
        
        String returnType = tokens[idx++];
        // Tracing "@7 114737 From:18 boolean sample/Bar(0).verify(String,String)": thread 7,
        // timestamp 114737, caller location 18, return type boolean, and this token is the
        // signature.
        String signature = tokens[idx];
        
        int i = signature.indexOf("(");
        String className = signature.substring(0,i);
        signature = signature.substring(i+1);
        i = signature.indexOf(")");
        // In the trace this gives className "sample/Bar" and objectID 0; an unparseable ID also
        // becomes 0.
        int objectID = parseInt(signature.substring(0,i),0);
        signature = signature.substring(i+1);
        i = signature.indexOf("(");
        // Starting at 1 skips the dot before the method name, giving "verify"; the parameters are
        // then "String,String".
        String methodName = signature.substring(1,i);
        signature = signature.substring(i+1);
        i = signature.indexOf(")");
        String parameters = signature.substring(0,i);
        JavaType[] argsType;
        // An empty parameter list gives a zero-length array rather than one type with an empty
        // name.
        if(!parameters.equals("")) {
            String[] param = parameters.split(",");
            argsType = new JavaType[param.length];
            for(int j=0;j<param.length;j++) {
                argsType[j] = typeManager.getType(param[j]);
            }
        } else {
            argsType = new JavaType[0];
        }
        
        MethodData m = new JavaMethod(typeManager.getType(className),
                methodName, typeManager.getType(returnType), 
                argsType, (objectID==0));
        return new MethodCallEntry(threadID, timestamp, m, objectID, callerLocation);
    }
    
    
    /**
     * スレッド開始を表す文字列をパースします
     * @param line 行
     * @return スレッド開始を表すオブジェクト
     */
    private LogEntry parseThreadEvent(String line){
        // For example, "@thread3 = \"main\"" gives key "3" and name main. The quotes are removed
        // only when the value both starts and ends with one.
        String s = line.trim().substring(THREAD_START.length());
        int idx = s.indexOf("=");
        if(idx == -1) return null;
        String key = s.substring(0, idx).trim();
        String value = s.substring(idx + 1, s.length()).trim();
        try{
            int threadId = Integer.parseInt(key);
            String threadName = value;
            
            if (value.charAt(0) == '"' && value.charAt(value.length()-1) == '"') {
                threadName = value.substring(1, value.length() - 1);
            }
            return new ThreadStartEntry(threadName, threadId);
        } catch(NumberFormatException ex) {
            return null;
        }
    }

    /**
     * return_to （メソッドの戻りの）各行をパースします
     * @param line 行
     * @return return_to 行に対応するオブジェクト
     */
    private LogEntry parseExitEvent(String line) {
        // Tokens are split on spaces and tabs, unlike the single-space split used for call lines.
        StringTokenizer st = new StringTokenizer(line, " \t");
        if (st.hasMoreTokens() == false) return null;

        String token = st.nextToken();
        int threadId = DEFAULT_THREAD_INDEX;
        if(token.startsWith("@") && token.length() > 1){
            try{
                String tmp = token;
                // The next token is read before the thread number is parsed, so after a
                // non-numeric "@x" prefix the thread stays at the default but the prefix is still
                // skipped.
                token = st.nextToken(); //次のトークンを取れるかどうかの確認
                threadId = Integer.parseInt(tmp.substring(1));
            } catch(NumberFormatException ex){
                // ignore
            }
        }
        // Any first token other than "}" gives null.
        if(token.equals("}")){
            if(st.hasMoreTokens()) { 
                //} より後ろにトークンがある場合
                token = st.nextToken();
                if(token.equals("returnTo:")){
                    //returnTo
                    MethodExitEntry exit = new MethodExitEntry(threadId);
                    exit.setCallerInfo(parseCallerInfo(line));
                    return exit;
                } else {
                    //メソッドが例外で終了しているとき
                    String exception = token;
                    MethodExitByThrowExceptionEntry exit = new MethodExitByThrowExceptionEntry(threadId, exception);
                    if(st.hasMoreTokens()) { 
                        token = st.nextToken();
                        if(token.equals("returnTo:")){
                            exit.setCallerInfo(parseCallerInfo(line));
                        }
                    }
                    return exit;
                }               
            } else { 
                // メソッドがvoid型で終了した
                return new MethodExitEntry(threadId);
            }
        } else {
            return null;
        }
    }

    /**
     * 行から、{@link MethodCallEntry} の呼び出し部分をパースします。
     * 「@9 3959510 From:691 void sample/Foo(0).check(int)returnTo: @7 114737 From:18 boolean sample/Bar(0).verify(String,String)」
     * という文字列を渡すと以下の部分が返ります：
     * 「@7 114737 From:18 boolean sample/Bar(0).verify(String,String)」
     * @param line
     * @return callerInfo と呼び出されるメソッドに対応するオブジェクトです。
     */
    private MethodCallEntry parseCallerInfo(String line){
        assert(line.contains("returnTo:"));
        int idx = line.indexOf("returnTo:");
        // Everything after "returnTo:" is parsed again as a call line; a value of "-1" means there
        // is no caller, and null is returned.
        String sub = line.substring(idx + "returnTo:".length()).trim();
        if(sub.equals("-1")) return null;
        return parseEnterEvent(sub);
    }
}
