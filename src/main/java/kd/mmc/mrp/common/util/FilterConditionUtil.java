/*
 * Turns a JSON-serialized FilterCondition into readable text for one entity. The entity's metadata
 * is loaded once, and each filter row becomes its caption, compare type and comma-joined values.
 * Drop-down values are replaced by their item names.
 */
package kd.mmc.mrp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;

/** Filter conditions as a user reads them. */
public final class FilterConditionUtil {

    private FilterConditionUtil() {
    }

    /**
     * The serialized filter condition of the entity as text: one "field compare values" part per condition row, the
     * field by its caption and a drop-down value by its item's name, the parts joined by "并且".
     */
    public static String translateJsonString(String filterConditionJson, String entityNumber) {
        // Blank input returns empty text before any parsing or metadata lookup.
        if (StringUtils.isBlank(filterConditionJson)) {
            return "";
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> parts = new ArrayList<>();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            // Only the segment after the last dot is looked up, so "material.number" looks up
            // "number". A name without a dot gives an index of -1, so the whole name is used.
            IDataEntityProperty prop = type.findProperty(field.substring(field.lastIndexOf('.') + 1));
            List<String> values = new ArrayList<>();
            for (Object value : row.getValue()) {
                values.add(itemName(prop, value));
            }
            // A null or non-dynamic property falls back to the raw field name, as it also does
            // when no display name is set.
            String caption = prop instanceof DynamicProperty && ((DynamicProperty) prop).getDisplayName() != null
                    ? ((DynamicProperty) prop).getDisplayName().toString() : field;
            parts.add(caption + " " + row.getCompareType() + " " + String.join(",", values));
        }
        // A condition with no rows yields an empty string.
        return String.join(" 并且 ", parts);
    }

    private static String itemName(IDataEntityProperty prop, Object value) {
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                // Comparing string forms lets an Integer 1 match an item value "1".
                if (String.valueOf(item.getValue()).equals(String.valueOf(value))) {
                    return item.getName().toString();
                }
            }
        }
        // Values of other properties, and drop-down values with no matching item, show as their
        // plain string form; null shows as "null".
        return String.valueOf(value);
    }
}
