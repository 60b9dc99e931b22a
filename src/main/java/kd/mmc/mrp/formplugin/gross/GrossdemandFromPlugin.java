/*
 * Edit-form plugin that lets the user pick a set-off setting for a row of the gdmdefineentry entry
 * and shows that setting's name. Clicking the setoffsettingname text field opens an
 * mds_setoffsetting list. When that list closes, closedCallBack writes the chosen id and name into
 * the current entry row. After data is loaded or copied, showsetoffsettingname reads every
 * referenced setting in one query and refills the name field of each row from it.
 */
package kd.mmc.mrp.formplugin.gross;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 毛需成平抵参数单据编辑页面插件
 */
public class GrossdemandFromPlugin extends AbstractBasePlugIn {
    public static final String PROP_NAME = "name";
    @Override
    public void registerListener(EventObject e) {
        //点击平抵设置名称时弹出选择列表
        TextEdit nameEdit=this.getControl("setoffsettingname");
        // The plugin registers itself as the click listener, so clicks on the field arrive in
        // beforeClick.
        nameEdit.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if("setoffsettingname".equals(fieldKey)){
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("mds_setoffsetting", false,0);
            //设置回调
            listShowParameter.setCloseCallBack(new CloseCallBack(this,"setoffsetting"));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if("setoffsetting".equals(e.getActionId())){
            // Closing the list without a selection returns null and leaves the row unchanged.
            if(e.getReturnData()==null){
                return;
            }
            if(e.getReturnData() instanceof ListSelectedRowCollection){
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                // Only the first selected row is used.
                ListSelectedRow listSelectedRow = col.get(0);
                Long setoffsettingId = Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString());
                String setoffsettingName=listSelectedRow.getName();
                // The values go to whichever entry row is current when the list closes.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("gdmdefineentry");
                this.getModel().setValue("setoffsetting",setoffsettingId, entryCurrentRowIndex);
                this.getModel().setValue("setoffsettingname",setoffsettingName, entryCurrentRowIndex);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The name is refilled from each row's setoffsetting id, so the shown name follows the
        // setting's current name.
        showsetoffsettingname();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        showsetoffsettingname();
    }

    private void showsetoffsettingname() {
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("gdmdefineentry");
        List<Long> ids = new ArrayList<>(entryEntitys.size());
        for (DynamicObject entryEntity : entryEntitys) {
            Long id = entryEntity.getLong("setoffsetting");
            ids.add(id);
        }
        // One cached query fetches every referenced setting, and the returned map is looked up
        // below with each row's Long id.
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("mds_setoffsetting", "id,name,number", new QFilter[]{new QFilter("id", "in", ids)});

        int entryRowCount = this.getModel().getEntryRowCount("gdmdefineentry");
        for (int i = 0; i < entryRowCount; i++) {
            // Rows are read again by index because setValue needs the row index.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("gdmdefineentry", i);
            Long id = entryRowEntity.getLong("setoffsetting");
            DynamicObject data = datas.get(id);
            // A row whose setting is not found, or whose setting has no name, keeps its current
            // name value.
            if (data != null && data.getLocaleString("name") != null) {
                this.getModel().setValue("setoffsettingname", data.getLocaleString("name").getLocaleValue(), i);
            }
        }
    }
}
