// Stand-in for the sibling module kd.bd.mpdm: common checks.
package kd.bd.mpdm.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {
    /** Null, a blank text, an empty collection, map or array. */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
