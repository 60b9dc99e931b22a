// Stand-in for the host platform's ORM collection utilities (kd.bos.orm.util).
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
