// Stand-in for the neighbouring msplan module's plan-order helper (kd.mpscmm): material plan/manufacturing info and the org's plan calendar, read from the store.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * Calendars: mpdm_calendar_setting records of an org (createorg); the default one (isdefault) gives the work days,
 * one entry row per day of its range (entryentity: date, isworkday), read as the MRP run reads it
 * ({@link OrgBasedCalendarModel}).
 */
public class PlanOrderHelper {

    /** The material plan (entity, e.g. mpdm_materialplan) of the material in the org, or null. */
    public static DynamicObject getMaterialInfo(long materialId, long orgId, String entity, String fields,
            IPageCache pageCache, Object extFilter, boolean onlyEnable) {
        return loadByMaterialAndOrg(materialId, orgId, entity, fields);
    }

    /** The manufacturing info (entity, e.g. bd_materialmftinfo) of the material in the org, or null. */
    public static DynamicObject getMaterialMftInfo(long materialId, long orgId, String entity, String fields,
            IPageCache pageCache) {
        return loadByMaterialAndOrg(materialId, orgId, entity, fields);
    }

    private static DynamicObject loadByMaterialAndOrg(long materialId, long orgId, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter[] {
                new QFilter("masterid", "=", materialId), new QFilter("createorg", "=", orgId) });
    }

    /** True when the material uses auxiliary properties of which one affects planning (must be entered). */
    public static boolean dealAuxptyEntry(DynamicObject material, Object auxptyEntry) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
        if (stored == null || !stored.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject row : stored.getDynamicObjectCollection("auxptyentry")) {
            if (row.getBoolean("isaffectplan")) {
                return true;
            }
        }
        return false;
    }

    /** The org's default plan calendars. */
    public static Set<Long> getCalendarIds(long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_calendar_setting", "id", new QFilter[] {
                new QFilter("createorg", "=", orgId), new QFilter("isdefault", "=", true) })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The first work day on or after the date on the org's default calendar; null when outside its range. */
    public static Date getRecentWorkDate(Date date, long orgId) {
        OrgBasedCalendarModel calendar = new OrgBasedCalendarModel(String.valueOf(orgId));
        Calendar day = Calendar.getInstance();
        day.setTime(OrgBasedCalendarModel.dayOf(date));
        if (calendar.isEmpty() || day.before(calendar.getMinDate().getDate())) {
            return null;
        }
        while (!day.after(calendar.getMaxDate().getDate())) {
            if (calendar.isWorkDay(day.getTime())) {
                return day.getTime();
            }
            day.add(Calendar.DATE, 1);
        }
        return null;
    }
}
