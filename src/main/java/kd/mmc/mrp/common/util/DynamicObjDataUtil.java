package kd.mmc.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Null-safe typed reads of model values and record properties.
 */
public final class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    public static Object getDataModelData(IDataModel model, String field, int row) {
        // No null check on the model is made.
        return model.getValue(field, row);
    }

    /** The referenced record held by a head field, or null. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field) {
        return asDynamicObject(model.getValue(field));
    }

    /** The referenced record held by an entry field on the given row, or null. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String field, int row) {
        return asDynamicObject(model.getValue(field, row));
    }

    public static boolean getDataModelBooleanData(IDataModel model, String field) {
        return asBoolean(model.getValue(field));
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String field) {
        return obj == null ? null : asDynamicObject(obj.get(field));
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String field) {
        // A null record reads as false.
        return obj != null && asBoolean(obj.get(field));
    }

    /** The property as text, "" when the record or the value is missing. */
    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        Object value = obj == null ? null : obj.get(field);
        return value == null ? "" : value.toString();
    }

    /** The record's key as a Long, 0 for no record or no key. */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // Text keys "null", "0" or blank give 0. Other text is trimmed and parsed, so " 42 " gives
        // 42 and non-numeric text throws NumberFormatException.
        return isNullStringOr0Long(pk == null ? null : pk.toString()) ? 0L : Long.valueOf(pk.toString().trim());
    }

    /** True for a blank text, "null" or "0". */
    public static boolean isNullStringOr0Long(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return true;
        }
        // Only an exact "0" counts, so "00" does not.
        return "0".equals(value.trim());
    }

    private static DynamicObject asDynamicObject(Object value) {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // "1" and "true" in any case are true. Anything else, "Y" included, is false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
