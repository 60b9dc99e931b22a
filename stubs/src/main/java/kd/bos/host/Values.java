// Part of the host platform stand-in: conversions and comparisons of field values (numbers, texts, dates, references).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    /** A key as the store holds it: a number as Long, other text (such as an entity number) as itself. */
    public static Object key(Object pk) {
        Object v = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        if (v instanceof String && !((String) v).trim().matches("-?\\d+(\\.\\d*)?")) {
            return ((String) v).trim();
        }
        return toLong(v);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString());
    }

    public static Date parseDate(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("today([+-]\\d+)?")) {
            // the current day (metadata "default": "today"), or N days from it (a data file's "today+3", "today-2")
            long days = s.length() > 5 ? Long.parseLong(s.substring(5)) : 0;
            return Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
        for (String p : patterns) {
            if (s.length() == p.replace("'", "").length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    public static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = f.format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** The value as it takes part in a comparison: references by key, texts of locale strings, chars as texts. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Null, zero, a blank text or false: what an unset field holds. */
    public static boolean blank(Object v) {
        return v == null || Boolean.FALSE.equals(v) || v instanceof Number && ((Number) v).doubleValue() == 0
                || v instanceof String && ((String) v).trim().isEmpty();
    }

    /** Compares two values of possibly different kinds; null sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                // not both numbers: compare as texts
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean eq(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa == null || pb == null) {
            return blank(pa) && blank(pb);
        }
        return compare(pa, pb) == 0;
    }
}
