package bralazo.viewer.filter;

/**
 * An {@link IDMatcher} for object conditions: an empty pattern matches every object.
 */
public class ObjectIDMatcher extends IDMatcher {
    private final boolean matchAll;

    public ObjectIDMatcher(String pattern) {
        super(pattern);
        matchAll = pattern.trim().length() == 0;
    }

    @Override
    public boolean match(int[] ids) {
        return matchAll || super.match(ids);
    }
}
