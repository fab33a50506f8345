package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Matches object IDs against a pattern of comma-separated IDs and
 * ranges, such as "1-500, 900-1100".
 *
 * <p>A range with an omitted start begins at 1, and a range with an
 * omitted end runs up to {@link Integer#MAX_VALUE}. Tokens that cannot
 * be parsed are ignored.
 */
public class IDMatcher {
    /**
     * Each entry is an inclusive {start, end} pair, sorted by start and then by end, as
     * match(int[]) requires.
     */
    private int[][] rangeList;

    private static final int START = 0;
    private static final int END = 1;

    /**
     * This class represents a range of IDs.
     */
    private static class IDRange implements Comparable<IDRange> {
        private int start;
        private int end;

        public IDRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public boolean match(int objectID) {
            if (start <= objectID && objectID <= end) {
                return true;
            }
            return false;
        }

        /**
         * Compare two IDRange.
         * ID range is compared primarily with the start number,
         * and secondary with the end number.
         */
        public int compareTo(IDRange other) {
            // Sorting by start is what lets match(int[]) walk ids and ranges in a single pass.
            int s = start - other.start;
            if (s == 0) {
                s = end - other.end;
            }
            return s;
        }

        public boolean equals(Object obj) {
            if (obj instanceof IDRange) {
                IDRange other = (IDRange) obj;
                if (start == other.start && end == other.end) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Create a IDMatcher object from a string pattern.
     */
    public IDMatcher(String pattern) {
        parseRangeIDList(pattern);
    }

    /**
     * Check if any object ID in the list {@code ids} is included in
     * this ID matching patterns.
     *
     * <p>Note: the {@code ids} must be sorted in the ascending order.
     *
     * @param ids A list of object IDs.
     * @return {@code true} (one or more objects are included) or
     *         {@code false} (no objects are included).
     */
    public boolean match(int[] ids) {
        // This is a merge walk over two ascending sequences. For example, with ids {3, 7} and
        // ranges {5-6, 7-9}: 3 is below 5, so move to id 7; 7 is past 6, so move to range 7-9; 7
        // falls inside, so the result is true.
        int idx = 0;
        int rangeIdx = 0;
        // Unlike match(int), an empty pattern or an empty id list gives false here.
        if (idx >= ids.length || rangeIdx >= rangeList.length) {
            return false;
        }
        int id = ids[idx++];
        int[] range = rangeList[rangeIdx++];

        while (true) {
            // The range is ahead of the id.
            // Therefore, forward to the next id.
            if (range[START] > id) {
                if (idx < ids.length) {
                    id = ids[idx++];
                    continue;
                } else {
                    return false;
                }
            }

            // By here, we can assure that range[START] <= id,
            // so if id <= range[END], then the id is in the range.
            if (id <= range[END]) {
                return true;
            }

            // The range is behind the id.
            // Therefore, forward to the next range.
            if (rangeIdx < rangeList.length) {
                range = rangeList[rangeIdx++];
                continue;
            }
            return false;
        }
    }

    /**
     * Check if the ID {@code eventID} matches this object ID range pattern
     * or not. An empty pattern matches every ID.
     * @param eventID A event ID to be checked.
     * @return {@code true} if match or {@code false} not.
     */
    public boolean match(int eventID) {
        // An empty pattern, including one where every token failed to parse, matches every ID.
        if (rangeList.length == 0) {
            return true;
        }
        for (int i = 0; i < rangeList.length; i++) {
            if (rangeList[i][START] <= eventID &&
                eventID <= rangeList[i][END]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generate an object ID matching patterns from the string pattern.
     * Generated range list are sorted in the ascending order.
     */
    private void parseRangeIDList(String pattern) {
        ArrayList<IDRange> rangeList = new ArrayList<IDRange>();
        String[] args = pattern.split(",");

        for (int i = 0; i< args.length; i++) {
            String s = args[i].trim();
            // if the token is blank, then skip.
            if (s.length() == 0) {
                continue;
            }
            int idx;
            // The first '-' splits start from end, so "-5" means 1..5 rather than a negative ID,
            // and "10-" means 10..Integer.MAX_VALUE.
            if ((idx = s.indexOf('-')) >= 0) {
                String start = s.substring(0, idx).trim();
                String end = s.substring(idx + 1).trim();
                try {
                    int startInt = 1;
                    if (start.length() > 0) {
                        // A number outside the int range also throws NumberFormatException, so
                        // that token is dropped.
                        startInt = Integer.valueOf(start);
                    }
                    int endInt = Integer.MAX_VALUE;
                    if (end.length() > 0) {
                        endInt = Integer.valueOf(end);
                    }
                    // A range with start greater than end is kept but can never match.
                    rangeList.add(new IDRange(startInt, endInt));
                } catch (NumberFormatException e) {
                    // ignore...
                }
            } else {
                try {
                    int objID = Integer.valueOf(s);
                    rangeList.add(new IDRange(objID, objID));
                } catch (NumberFormatException e) {
                    // ignore...
                }
            }
        }
        // Duplicate ranges are kept; sorting only puts them next to each other.
        Collections.sort(rangeList);

        int idx = 0;
        this.rangeList = new int[rangeList.size()][2];
        for (IDRange range: rangeList) {
            this.rangeList[idx][START] = range.start;
            this.rangeList[idx][END] = range.end;
            idx++;
        }
    }
}
