/*
 * Drives the grid of the purchase forecast detail form. The list of fields to select comes from
 * the extension plugin proxy. Once data is bound, five identifying columns are pinned and the
 * whole grid is made read-only. Only paging field changes reach the base handler. The unit
 * column's control id is looked up in the entry metadata, and the date columns are read from the
 * "dateInfo" JSON that the opening form passes in.
 */
package kd.mmc.mrp.formplugin.forecast;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.mmc.mrp.mservice.fcast.IPurForecastExtField;
import kd.mmc.mrp.mservice.fcast.PurForecastExtFieldImpl;

public class PurForecastEntryPlugin extends AbstractFctEntryPlugin {
    @Override
    protected String getSelectFields() {
        //获取字段列表
        PluginProxy<IPurForecastExtField> pluginProxy = getPluginProxy();
        // Only the first element of the proxy's result list is used as the select field string.
        List<String> list = pluginProxy.callReplaceIfPresent(plugin -> plugin.getSelectFields());
        return list.get(0);
    }

    private PluginProxy<IPurForecastExtField> getPluginProxy() {
        return PluginProxy.create(new PurForecastExtFieldImpl(), IPurForecastExtField.class, "MRP_PUR_FORECAST_EXT_FIELD", null);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty("material", "isFixed", true);
        entryGrid.setColumnProperty("materialname", "isFixed", true);
        entryGrid.setColumnProperty("org", "isFixed", true);
        entryGrid.setColumnProperty("purorg", "isFixed", true);
        entryGrid.setColumnProperty("supplier", "isFixed", true);
        // Disabling "entryentity" makes every forecast row read-only; changes happen only through
        // the parent form's operations.
        this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Property changes other than "page" and "pagerow" are dropped here and never reach the
        // base class.
        if ("page".equals(propertyName) || "pagerow".equals(propertyName)) {
            super.propertyChanged(e);
        }

    }

    @Override
    protected String getUnitFieldKey(String formId) {
        String unitFieldId = null;
        EntryAp entryAp = getEntryApByMeta(formId);
        List<ControlAp<?>> items = entryAp.getItems();
        // The search stops at the first item whose key matches "unit" ignoring case. If no item
        // matches, null is returned.
        for (ControlAp<?> ap : items) {
            if (StringUtils.equalsIgnoreCase(ap.getKey(), "unit")) {
                unitFieldId = ap.getId();
                break;
            }
        }
        return unitFieldId;
    }

    @Override
    protected List<String> getDateCols(FormShowParameter formShowParameter) {
        String dateJson = (String) formShowParameter.getCustomParam("dateInfo");
        if (StringUtils.isBlank(dateJson)) {
            // A blank or missing "dateInfo" gives null rather than an empty list.
            return null;
        }
        // The JSON array is turned into a raw List, so element types are whatever the deserializer
        // produces.
        return SerializationUtils.fromJsonString(dateJson, List.class);
    }
}
