package kd.mmc.mrp.utils;

import java.math.BigDecimal;

/**
 * Value conversion used by the MRP plug-ins and tasks.
 */
public class MRPUtil {

    private MRPUtil() {
    }

    /**
     * Converts the value to the type of the default (Integer, Long, BigDecimal, String); the default
     * is returned when the value is null or does not convert.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // The default must not be null, since its class picks the target type. A value already of
        // that class comes back as it is, so a String value is not trimmed.
        if (defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        String text = value.toString().trim();
        try {
            if (defaultValue instanceof Integer) {
                // Parsing through BigDecimal accepts decimals and truncates them: "12.7" gives 12.
                // Values beyond the int range keep only their low-order bits.
                return (T) Integer.valueOf(new BigDecimal(text).intValue());
            }
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(new BigDecimal(text).longValue());
            }
            if (defaultValue instanceof BigDecimal) {
                return (T) new BigDecimal(text);
            }
            if (defaultValue instanceof String) {
                return (T) text;
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        // A default of any other type is returned unchanged.
        return defaultValue;
    }
}
