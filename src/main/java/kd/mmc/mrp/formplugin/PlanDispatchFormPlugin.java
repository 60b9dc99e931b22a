/*
 * Bill form for plan dispatch. Clicking one of five text fields opens a filtered list of another
 * entity, and the chosen rows come back through closedCallBack as comma-joined numbers and names,
 * plus ids for four of the five fields, written to sibling fields. The action id given to each
 * CloseCallBack in beforeClick is what routes the result to its branch in closedCallBack, so the
 * two methods must change together. Every branch turns away a selection of more than ten rows. The
 * "run" toolbar item hands the bill's primary key to CalSetingUtils.runImediatly.
 */
package kd.mmc.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.common.util.CalSetingUtils;

/**
 * 描述: 计划下发.<br>
 */
public class PlanDispatchFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        TextEdit reqplannumber = this.getControl("reqplannumber");
        // Each text field is registered for clicks so that beforeClick can open a selection list
        // instead of allowing free typing.
        reqplannumber.addClickListener(this);
        
        TextEdit forecastno = this.getControl("forecastno");
        forecastno.addClickListener(this);
        
        TextEdit dspnumber = this.getControl("dspnumber");
        dspnumber.addClickListener(this);
        
        TextEdit forecastplanno = this.getControl("forecastplanno");
        forecastplanno.addClickListener(this);
        
        // 生效方案
        TextEdit ecoschemenumber = this.getControl("ecoschemenumber");
        ecoschemenumber.addClickListener(this);
        
        // Toolbar clicks on "tbmain" reach itemClick.
        addItemClickListeners("tbmain");
        
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if("run".equals(key)) {
        	// The primary key of the bill as currently loaded is passed on, so an unsaved bill may
        	// not have a usable key.
        	Object pkValue = getModel().getDataEntity().getPkValue();
            CalSetingUtils.runImediatly(pkValue, this.getView());
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

        Control source = (Control)evt.getSource();
        // The clicked control's key chooses which list opens and which action id the result comes
        // back under.
        String fieldKey = source.getKey();
        // 按点击的字段打开对应的选择列表
        ListShowParameter listShowParameter;
        List<QFilter> filters;
        if("reqplannumber".equals(fieldKey)) {
            listShowParameter = ShowFormHelper.createShowListForm("mds_rplancalf7", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "reqplannumber"));

            filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only rows with billstatus "C" and calstatus "B" are offered.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("calstatus", "=", "B"));

        } else if("forecastno".equals(fieldKey)) {
            listShowParameter = ShowFormHelper.createShowListForm("mds_setofftool", true, 0);
            // Unlike the other fields, this callback id is "setofftool", not the field key, and
            // closedCallBack matches on that id. No filters are added, so the list is
            // unrestricted.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "setofftool"));

        } else if("dspnumber".equals(fieldKey)) {
            // This list is the only one opened with false as the second argument.
            listShowParameter = ShowFormHelper.createShowListForm("mds_siteschemedef", false, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "dspnumber"));

            filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
        } else if("forecastplanno".equals(fieldKey)) {
            listShowParameter = ShowFormHelper.createShowListForm("mds_forecastcalplan", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "forecastplanno"));

            filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            // Here calstatus is compared with "1", not "B" as in the reqplannumber list.
            filters.add(new QFilter("calstatus", "=", "1"));
        } else if("ecoschemenumber".equals(fieldKey)) {
            listShowParameter = ShowFormHelper.createShowListForm("pdm_planprogram_eco", true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "ecoschemenumber"));

            filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("status", "=", "C"));
            
            // The list is narrowed to the base data visible to the chosen planning org. Without an
            // org it is limited to id 0 rather than left unfiltered.
            Object ecoPlanOrg= this.getModel().getValue("ecoplanorg");
            if(ecoPlanOrg!=null) {
            	Long ecoPlanOrgId=((DynamicObject) ecoPlanOrg).getLong("id");
            	filters.add(BaseDataServiceHelper.getBaseDataFilter("pdm_planprogram_eco", ecoPlanOrgId));
            }else{
            	filters.add(new QFilter("id", "=", 0L));
            }

            listShowParameter.getListFilterParameter().setQFilters(filters);
            // The list opens in the pdm application.
            listShowParameter.setAppId("pdm");
        } else {
            // Clicks on any other control open no form.
            return;
        }
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if("reqplannumber".equals(e.getActionId())) {
            // A null or non-collection result, for example when the list is closed without a
            // choice, leaves the fields unchanged.
            if(e.getReturnData() == null || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
            // More than ten rows only shows a message. With eleven selected, none of the three
            // fields is written.
            if(col.size() > 10) {
                getView().showMessage(ResManager.loadKDString("最多可选十条数据。", "PlanDispatchFormPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
            List<String> numberList = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            List<String> idList = new ArrayList<>();
            for(ListSelectedRow row : col) {
                // Each selected row is loaded on its own to read billno, name and id, so the query
                // count grows with the selection.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "mds_rplancalf7", "id,billno,name");
                numberList.add(obj.getString("billno"));
                nameList.add(obj.getString("name"));
                idList.add(obj.getString("id"));
            }
            // The three strings are built in the same row order, so the n-th number, name and id
            // belong together. For example, two rows give "R1,R2", "N1,N2" and "11,12".
            this.getModel().setValue("reqplannumber", String.join(",", numberList));
            this.getModel().setValue("reqplanname", String.join(",", nameList));
            this.getModel().setValue("reqplanid", String.join(",", idList));
        } else if("setofftool".equals(e.getActionId())) {
            if(e.getReturnData() == null || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
            if(col.size() > 10) {
                getView().showMessage(ResManager.loadKDString("最多可选十条数据。", "PlanDispatchFormPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
            List<String> lstno = new ArrayList<>();
            List<String> lstids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for(ListSelectedRow listSelectedRow : col) {
                // Number, name and key come straight from the selected row, with no reload from
                // the database.
                lstno.add(listSelectedRow.getNumber());
                lstids.add(listSelectedRow.getPrimaryKeyValue().toString());
                names.add(listSelectedRow.getName());
            }
            this.getModel().setValue("forecastno", String.join(",", lstno));
            this.getModel().setValue("forecastids", String.join(",", lstids));
            this.getModel().setValue("forecastname", String.join(",", names));

        } else if("dspnumber".equals(e.getActionId())) {
            // This branch only tests instanceof, which is also false for null, so a cancelled list
            // leaves the fields unchanged.
            if(e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
                if(col.size() > 10) {
                    getView().showMessage(ResManager.loadKDString("最多可选十条数据。", "PlanDispatchFormPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }
                List<String> numberList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();
                for(ListSelectedRow row : col) {
                    // This entity is read by number rather than billno, and no id field is filled
                    // for it.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "mds_siteschemedef", "id,number,name");
                    numberList.add(obj.getString("number"));
                    nameList.add(obj.getString("name"));
                }
                this.getModel().setValue("dspnumber", String.join(",", numberList));
                // The names go to "dpsname", not a field spelled like dspnumber.
                this.getModel().setValue("dpsname", String.join(",", nameList));
            }
        }

        else if("forecastplanno".equals(e.getActionId())) {
            if(e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
                if(col.size() > 10) {
                    getView().showMessage(ResManager.loadKDString("最多可选十条数据。", "PlanDispatchFormPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }
                List<String> numberList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();
                List<String> idList = new ArrayList<>();
                for(ListSelectedRow row : col) {
                    // Same pattern as reqplannumber, but the ids are stored in
                    // "forecastplanrunid".
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "mds_forecastcalplan", "id,billno,name");
                    numberList.add(obj.getString("billno"));
                    nameList.add(obj.getString("name"));
                    idList.add(obj.getString("id"));
                }
                this.getModel().setValue("forecastplanno", String.join(",", numberList));
                this.getModel().setValue("forecastplanname", String.join(",", nameList));
                this.getModel().setValue("forecastplanrunid", String.join(",", idList));
            }
        }
        // 生效方案
        else if("ecoschemenumber".equals(e.getActionId())) {
            if(e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
                if(col.size() > 10) {
                    getView().showMessage(ResManager.loadKDString("最多可选十条数据。", "PlanDispatchFormPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }
                List<String> numberList = new ArrayList<>();
                List<String> nameList = new ArrayList<>();
                List<String> idList = new ArrayList<>();
                for(ListSelectedRow row : col) {
                    // Entries from the effectivity scheme list are loaded one by one for their
                    // number, name and id.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pdm_planprogram_eco", "id,number,name");
                    numberList.add(obj.getString("number"));
                    nameList.add(obj.getString("name"));
                    idList.add(obj.getString("id"));
                }
                // The number, name and id strings are kept in matching order, as in the other
                // branches.
                this.getModel().setValue("ecoschemenumber", String.join(",", numberList));
                this.getModel().setValue("ecoschemename", String.join(",", nameList));
                this.getModel().setValue("ecoschemeid", String.join(",", idList));
                
            }
        }
    }
}
