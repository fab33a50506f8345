package bralazo.viewer.filter;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Makes the object filters the diagram's popup menu adds.
 */
public class FilterFactory {

    /**
     * @param idLabels id labels such as "1-3" and "7", joined into the object condition "1-3,7".
     */
    public static ObjectFilter createObjectFilter(int type, List<String> idLabels) {
        ObjectFilter f = new ObjectFilter();
        f.setTypeIndex(type);
        f.setObjectCondition(String.join(",", idLabels));
        return f;
    }

    /**
     * A filter on the id-0 column of one class only.
     */
    public static ObjectFilter createStaticObjectFilter(int type, String namespace, String className) {
        ObjectFilter f = new ObjectFilter();
        f.setTypeIndex(type);
        // Quoted regexes match the names exactly; an empty plain pattern would match every package.
        f.setUseRegex(true);
        f.setPackageCondition(Pattern.quote(namespace));
        f.setClassCondition(Pattern.quote(className));
        f.setObjectCondition("0");
        return f;
    }
}
