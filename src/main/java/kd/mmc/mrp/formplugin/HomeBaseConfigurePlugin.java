/*
 * Fills the entry grid of a new form with seven fixed rows. Each row has a localized name, type
 * and description for a base-configuration page, plus that page's form id in "sign". Clicking a
 * hyperlink in the grid returns the selected row's sign string to the parent view and closes this
 * form. Rows are written in afterCreateNewData and read back in hyperLinkClick through the same
 * "entryentity" key.
 */
package kd.mmc.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HomeBaseConfigurePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Used both as the entry name in the model and as the key of the grid control.
     */
    private static final String Entity = "entryentity";
    /**
     * Entry field holding each row's target form id; this is the value handed back to the parent.
     */
    private static final String SIGN = "sign";


    @Override
    public void afterCreateNewData(EventObject e) {

        // The list order fixes the row order: index 0 is calendar setting, down to index 6,
        // material plan info.
        List<Map<String, String>> maps = this.creatMapValue();

        // Creates one empty row per map in a single call; values are then written to row i, the
        // map's position in the list.
        int[] ints = this.getModel().batchCreateNewEntryRow(Entity, maps.size());

        for (int i = 0; i < ints.length; i++) {

            Map<String, String> entryValue = maps.get(i);

            for (Map.Entry<String, String> mapEntry : entryValue.entrySet()) {

                // Each map key names an entry field (name, type, describe, sign), so the four
                // values land in the matching columns.
                this.getModel().setValue(mapEntry.getKey(), mapEntry.getValue(), i);
            }
        }
    }

    private List<Map<String, String>> creatMapValue() {

        // The localized texts are loaded by resource key from project "mmc-mrp-formplugin"; each
        // map holds four entries.
        Map<String, String> map = new HashMap<String, String>(8);
        map.put("name", ResManager.loadKDString("日历设置", "HomeBaseConfigurePlugin_0", "mmc-mrp-formplugin", new Object[0]));
        map.put("type", ResManager.loadKDString("基础设置", "HomeBaseConfigurePlugin_1", "mmc-mrp-formplugin", new Object[0]));
        map.put("describe", ResManager.loadKDString("维护计划日历，用于物料需求计划中日期的计算", "HomeBaseConfigurePlugin_2", "mmc-mrp-formplugin", new Object[0]));
        map.put(SIGN, "mpdm_calendar_setting");

        Map<String, String> map1 = new HashMap<String, String>(8);
        map1.put("name", ResManager.loadKDString("业务组", "HomeBaseConfigurePlugin_3", "mmc-mrp-formplugin", new Object[0]));
        // The "基础设置" type reuses key HomeBaseConfigurePlugin_1, so the first three rows share one
        // translation; rows 4–6 likewise share HomeBaseConfigurePlugin_8.
        map1.put("type", ResManager.loadKDString("基础设置", "HomeBaseConfigurePlugin_1", "mmc-mrp-formplugin", new Object[0]));
        map1.put("describe", ResManager.loadKDString("设置计划业务组的编码、名称、业务组类型、控制策略和计划员信息。", "HomeBaseConfigurePlugin_4", "mmc-mrp-formplugin", new Object[0]));
        map1.put(SIGN, "bd_operatorgroup");

        Map<String, String> map2 = new HashMap<String, String>(8);
        map2.put("name", ResManager.loadKDString("例外信息定义", "HomeBaseConfigurePlugin_5", "mmc-mrp-formplugin", new Object[0]));
        map2.put("type", ResManager.loadKDString("基础设置", "HomeBaseConfigurePlugin_1", "mmc-mrp-formplugin", new Object[0]));
        map2.put("describe", ResManager.loadKDString("对MRP运算过程中的异常信息进行归类", "HomeBaseConfigurePlugin_6", "mmc-mrp-formplugin", new Object[0]));
        map2.put(SIGN, "mrp_exceptionshow");

        Map<String, String> map3 = new HashMap<String, String>(8);
        map3.put("name", ResManager.loadKDString("合并维度", "HomeBaseConfigurePlugin_7", "mmc-mrp-formplugin", new Object[0]));
        map3.put("type", ResManager.loadKDString("合并设置", "HomeBaseConfigurePlugin_8", "mmc-mrp-formplugin", new Object[0]));
        map3.put("describe", ResManager.loadKDString("设置MRP运算中需求合并的维度，可自定义维度。", "HomeBaseConfigurePlugin_9", "mmc-mrp-formplugin", new Object[0]));
        map3.put(SIGN, "mpdm_mergedimension");

        Map<String, String> map4 = new HashMap<String, String>(8);
        map4.put("name", ResManager.loadKDString("合并周期", "HomeBaseConfigurePlugin_10", "mmc-mrp-formplugin", new Object[0]));
        map4.put("type", ResManager.loadKDString("合并设置", "HomeBaseConfigurePlugin_8", "mmc-mrp-formplugin", new Object[0]));
        map4.put("describe", ResManager.loadKDString("设置MRP运算中需求合并的周期，可按自定义周期进行合并。", "HomeBaseConfigurePlugin_11", "mmc-mrp-formplugin", new Object[0]));
        map4.put(SIGN, "mpdm_mergecycle");

        Map<String, String> map5 = new HashMap<String, String>(8);
        map5.put("name", ResManager.loadKDString("合并规则", "HomeBaseConfigurePlugin_12", "mmc-mrp-formplugin", new Object[0]));
        map5.put("type", ResManager.loadKDString("合并设置", "HomeBaseConfigurePlugin_8", "mmc-mrp-formplugin", new Object[0]));
        map5.put("describe", ResManager.loadKDString("将合并维度、合并周期组成合并规则，用于物料需求计划的需求合并", "HomeBaseConfigurePlugin_13", "mmc-mrp-formplugin", new Object[0]));
        map5.put(SIGN, "mpdm_mergerule");

        Map<String, String> map6 = new HashMap<String, String>(8);
        map6.put("name", ResManager.loadKDString("物料计划信息", "HomeBaseConfigurePlugin_14", "mmc-mrp-formplugin", new Object[0]));
        map6.put("type", ResManager.loadKDString("物料设置", "HomeBaseConfigurePlugin_15", "mmc-mrp-formplugin", new Object[0]));
        map6.put("describe", ResManager.loadKDString("维护和处理物料基于计划业务的相关信息", "HomeBaseConfigurePlugin_16", "mmc-mrp-formplugin", new Object[0]));
        map6.put(SIGN, "mpdm_materialplan");

        List<Map<String, String>> list = new ArrayList<Map<String, String>>(16);
        list.add(map);
        list.add(map1);
        list.add(map2);
        list.add(map3);
        list.add(map4);
        list.add(map5);
        list.add(map6);

        return list;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the entry grid ties hyperLinkClick to the grid's hyperlink cells.
        EntryGrid entryGrid = getControl(Entity);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

        EntryGrid control = getControl(Entity);
        // Only the first selected row is used; with an empty selection the index access throws
        // ArrayIndexOutOfBoundsException.
        int[] selectRows = control.getSelectRows();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(Entity, selectRows[0]);
        String name = entryRowEntity.getString(SIGN);
        // 将选中的数据回传给父界面
        this.getView().returnDataToParent(name);
        this.getView().close();
    }
}
