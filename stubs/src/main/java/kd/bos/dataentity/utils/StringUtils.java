// Stand-in for the host platform's string helpers (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : b != null && str(a).equals(str(b));
    }

    public static boolean equalsIgnoreCase(Object a, Object b) {
        return a == null ? b == null : b != null && str(a).equalsIgnoreCase(str(b));
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    /** Splits at any of the separator characters, dropping empty parts. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (separatorChars.indexOf(c) >= 0) {
                if (cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts.toArray(new String[0]);
    }
}
