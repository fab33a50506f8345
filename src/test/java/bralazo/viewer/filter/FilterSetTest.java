/*
 * Checks FilterSet's object matching: a set's own filters are tried before the global ones, the
 * first match decides, and a set uses the global filters only once it is registered with a
 * FilterManager, which also fires its change listener. Other tests cover copy() independence,
 * class patterns that end with a wildcard piece, StringMatcher's built-in self-check, and static
 * filters tied to a single class column.
 */
package bralazo.viewer.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.viewer.elements.SequenceObject;

import org.junit.Test;

public class FilterSetTest {

    /**
     * The name string is "package Class", as in "java.util ArrayList"; the ids are the object's
     * ids.
     */
    static SequenceObject object(String pkgAndClass, int... ids) {
        SequenceObject o = new SequenceObject();
        o.addClassName(pkgAndClass);
        o.addIds(ids);
        return o;
    }

    private static ObjectFilter filter(int type, String pkg, String ids) {
        ObjectFilter f = new ObjectFilter();
        f.setTypeIndex(type);
        f.setPackageCondition(pkg);
        f.setObjectCondition(ids);
        return f;
    }

    @Test
    public void firstMatchDecidesOwnBeforeGlobal() {
        FilterManager manager = new FilterManager();
        manager.getGlobalFilterSet(0).addObjectFilter(filter(SequenceObject.STATE_HIDDEN, "java.*", ""));
        FilterSet set = new FilterSet();
        final int[] fired = {0};
        set.addChangeListener(() -> fired[0]++);
        SequenceObject list = object("java.util ArrayList", 4);
        SequenceObject shop = object("sample Shop", 5);
        // Before registration the global hide filter does not apply, so the library object stays
        // visible.
        assertEquals(SequenceObject.STATE_VISIBLE, set.getObjectState(list));
        manager.registerFilterSet(set, "main");
        assertEquals(1, fired[0]);
        assertEquals(SequenceObject.STATE_HIDDEN, set.getObjectState(list));
        assertEquals(SequenceObject.STATE_VISIBLE, set.getObjectState(shop));

        set.addObjectFilter(filter(SequenceObject.STATE_DELETED, "", "4-5"));
        // The inserted head filter shows id 4 and wins over the later delete filter for 4-5; id 5
        // only matches the delete filter.
        set.insertHeadObjectFilter(filter(SequenceObject.STATE_VISIBLE, "", "4"));
        FilterSet copy = set.copy();
        // Clearing the original's list after copying leaves the copy's results unchanged.
        set.getObjectFilters().clear();
        assertEquals(SequenceObject.STATE_VISIBLE, copy.getObjectState(list));
        assertEquals(SequenceObject.STATE_DELETED, copy.getObjectState(shop));
    }

    /** The last piece of a class pattern is found at the end, past an earlier occurrence. */
    @Test
    public void classPatternEndsWithItsLastPiece() {
        FilterSet set = new FilterSet();
        ObjectFilter f = filter(SequenceObject.STATE_HIDDEN, "", "");
        f.setClassCondition("*er");
        set.addObjectFilter(f);
        assertEquals(SequenceObject.STATE_HIDDEN, set.getObjectState(object("app ServerHandler", 3)));
        // "Server" contains "er" early, but "*er" must match at the very end, so "ServerHandlers"
        // does not match.
        assertEquals(SequenceObject.STATE_VISIBLE, set.getObjectState(object("app ServerHandlers", 4)));
    }

    /** The matcher's own self-check; surefire runs it with assertions on. */
    @Test
    public void stringMatcherSelfCheck() {
        StringMatcher.main(new String[0]);
    }

    @Test
    public void staticFilterMatchesOnlyThatClassColumn() {
        ObjectFilter f = FilterFactory.createStaticObjectFilter(1, "", "Shop");
        // A leading space leaves the package part empty, and the filter matches only class Shop
        // with an empty package and id 0; a different id, package or class name fails.
        assertTrue(f.match(object(" Shop", 0)));
        assertFalse(f.match(object(" Shop", 5)));
        assertFalse(f.match(object("sample Shop", 0)));
        assertFalse(f.match(object(" ShopX", 0)));
    }
}
