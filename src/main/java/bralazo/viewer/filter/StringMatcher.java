package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This provides the pattern matching for strings combined the
 * wild card '*'.
 *
 *<ul>
 * <li>Condition "*" matches all strings. For example,
 *     "*" matches "java.hoge.main", "bralazo" and "java.#".</li>
 * <li>Condition "*Main" matches "java.hoge.Main" but not matches
 *     "java.hoge.MainStream".</li>
 * <li>Condition "java.*.Main" matches "java.hoge.fuga.Main" and
 *     "java.hoge.Main" but not matches "java.hoge.MainStream" and
 *     "java.Main".</li>
 * <li>Condition "java.hoge.*" matches "java.hoge.Main" and
 *     "java.hoge.MainStream" because the condition ends with the wild
 *     card.</li>
 * <li>Condition "java.hoge.*.*" matches "java.hoge.fuga1.fuga2" but not
 *     "java.hoge.fuga1".</li>
 *</ul>
 */
public class StringMatcher {
    /** tokenized pattern information. */
    private String[] patterns;

    /**
     * Whether the pattern ends with '*' or not.
     */
    private boolean endWithWildcard;

    /**
     * Results are remembered for each distinct target for the lifetime of this matcher. The sets
     * are plain HashSets with no synchronization.
     */
    private Set<String> trueCache = new HashSet<String>();
    private Set<String> falseCache = new HashSet<String>();

    /**
     * Create a string matcher from the pattern of {@code pattern}.
     */
    public StringMatcher(String pattern) {
        // an empty pattern matches everything
        if (pattern.length() == 0) {
            // An empty token array is the marker for "match everything"; "*" instead yields the
            // single token "".
            patterns = new String[0];
            return;
        }

        // The pattern is split at each '*'. For example, "java.*.Main" gives {"java.", ".Main"},
        // "*Main" gives {"", "Main"}, and "a**b" gives {"a", "", "b"}.
        ArrayList<String> tokens = new ArrayList<String>();
        int idx = 0;
        while (idx < pattern.length()) {
            int pos = pattern.indexOf('*', idx);
            if (pos == -1) {
                // no more wild-cards
                tokens.add(pattern.substring(idx));
                break;
            }
            tokens.add(pattern.substring(idx, pos));
            idx = pos + 1;
            // This is set only when '*' is the final character; a trailing token means the end
            // must match exactly.
            if (idx == pattern.length()) {
                endWithWildcard = true;
            }
        }
        patterns = tokens.toArray(new String[0]);
    }

    /**
     * Check if the string {@code target} is matched to this pattern.
     * @return {@code true} if matched or {@code false} if not.
     */
    public boolean match(String target) {
        if (patterns.length == 0) {
            return true;
        }
        if (trueCache.contains(target)) {
            return true;
        }
        if (falseCache.contains(target)) {
            return false;
        }
        boolean ret = matchInternal(target);
        if (ret) {
            trueCache.add(target);
        } else {
            falseCache.add(target);
        }
        return ret;
    }

    public boolean matchInternal(String target) {
        int idx = 0;
        int endIdx = 0;
        for (int i = 0; i < patterns.length; i++) {
            // Each token is searched for at its leftmost occurrence after the end of the previous
            // token. The last one, unless the pattern ends with a wild card, must lie at the end.
            int pos = target.indexOf(patterns[i], idx);
            if (i == patterns.length - 1 && !endWithWildcard) {
                pos = target.endsWith(patterns[i]) ? target.length() - patterns[i].length() : -1;
                pos = pos < idx ? -1 : pos;
            }
            // When pos is -1 this value is meaningless, but it is discarded by the return below.
            endIdx = pos + patterns[i].length();

            if (pos == -1) {
                return false;
            }

            // a non-empty first token must match at the start of the target
            if (i == 0 && patterns[i].length() != 0 && pos != 0) {
                return false;
            }
            idx = endIdx;
        }

        // unless the pattern ends with a wild card,
        // the last token must reach the end of the target
        if (endIdx != target.length() && endWithWildcard == false) {
            return false;
        }
        return true;
    }

    // test cases
    public static void main(String[] args) {
        // These checks use assert, so they only run with assertions enabled.
        StringMatcher matcher;

        matcher = new StringMatcher("java.*.Main");
        assert matcher.match("java.hoge.Main");
        assert !matcher.match("java.hoge.MainStream");
        assert matcher.match("java.hoge.fuga.Main");
        assert !matcher.match("java.hoge.main");
        assert !matcher.match("java.hoge.test");

        matcher = new StringMatcher("*");
        assert matcher.match("java.hoge.main");
        assert matcher.match("java.hoge.test");

        matcher = new StringMatcher("*Main");
        assert matcher.match("java.hoge.Main");
        assert !matcher.match("java.hoge.MainStream");
        assert matcher.match("Main.x.Main");

        matcher = new StringMatcher("*er");
        assert matcher.match("ServerHandler");

        matcher = new StringMatcher("ab*ba");
        assert !matcher.match("aba");

        matcher = new StringMatcher("java.hoge.Main*");
        assert !matcher.match("java.hoge.");
        assert matcher.match("java.hoge.Main");
        assert matcher.match("java.hoge.MainStream");

        matcher = new StringMatcher("");
        assert matcher.match("java.hoge.main");
        assert matcher.match("java.hoge.test");

        matcher = new StringMatcher("java.*.*.Main");
        assert matcher.match("java.hoge.fuga.Main");
        assert !matcher.match("java.hoge.Main");

        matcher = new StringMatcher("java.hoge.Main");
        assert matcher.match("java.hoge.Main");

        matcher = new StringMatcher("java*Main");
        assert matcher.match("java.hoge.fuga.Main");
        assert matcher.match("java.hoge.Main");
    }
}
