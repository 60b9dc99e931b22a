/*
 * Turns base-data ids into numbers or names with one query per call. The unit, person, org and
 * supplier look-ups share id2Name, and the material look-up reads number and name through the same
 * query helper. That helper filters by the given ids, or reads the whole entity when they are
 * null. Every result map is keyed by the Long id read from each row, so ids without a record are
 * simply absent.
 */
package kd.mmc.mrp.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Batch id -> number / name look-ups of base data.
 */
public class BaseDataUtils {

    private BaseDataUtils() {
    }

    /**
     * @return the number of the plan program, "" when it does not exist
     */
    public static String getPlanId2Number(Long planProgramId) {
        // Only the number field is read; queryOne yields null when no plan program has the id.
        DynamicObject plan = QueryServiceHelper.queryOne("mrp_planprogram", "number",
                new QFilter("id", "=", planProgramId).toArray());
        return plan == null ? "" : plan.getString("number");
    }

    /**
     * @param ids unit ids, null for all units
     */
    public static Map<Object, String> getUnitId2Name(Collection<?> ids) {
        return id2Name("bd_measureunits", ids);
    }

    /**
     * @return material id -> (number, name)
     */
    public static Map<Object, Tuple<String, String>> getMaterialId2NumberAndName(Collection<Object> ids) {
        Map<Object, Tuple<String, String>> result = new HashMap<>(ids.size());
        for (DynamicObject row : query("bd_material", "id, number, name", ids)) {
            // Keys are Long, so a lookup must use a Long id: get(5L) hits where get(5) misses.
            result.put(row.getLong("id"), Tuple.create(row.getString("number"), row.getString("name")));
        }
        return result;
    }

    public static Map<Object, String> getPersonId2Name(Collection<Object> ids) {
        return id2Name("bos_user", ids);
    }

    public static Map<Object, String> getOrgId2Name(Collection<Object> ids) {
        return id2Name("bos_org", ids);
    }

    public static Map<Object, String> getSupplierId2Name(Collection<Object> ids) {
        return id2Name("bd_supplier", ids);
    }

    private static Map<Object, String> id2Name(String entity, Collection<?> ids) {
        Map<Object, String> result = new HashMap<>(16);
        for (DynamicObject row : query(entity, "id, name", ids)) {
            result.put(row.getLong("id"), row.getString("name"));
        }
        return result;
    }

    private static DynamicObjectCollection query(String entity, String fields, Collection<?> ids) {
        if (ids == null) {
            // No filter at all, so every record of the entity is read.
            return QueryServiceHelper.query(entity, fields, new QFilter[0]);
        }
        // null ids come from empty fields of the rows
        return QueryServiceHelper.query(entity, fields, new QFilter("id", "in",
                ids.stream().filter(Objects::nonNull).collect(Collectors.toSet())).toArray());
    }
}
