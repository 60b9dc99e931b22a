// Stand-in for the host platform's filter operator constants (kd.bos).
package kd.bos.orm.query;

/**
 * Only these three operators are defined here; the platform's QCP has more, such as comparisons
 * and like.
 */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
