/*
 * Keeps a resource plan scheme form consistent as the user edits it. The plan type chooses which
 * of the four model fields (plan, list, req, supply) are required, and forces the check groups of
 * the other side to "1". Each check group then enables or disables its own day field. Picking a
 * model fills the matching entry grid from enabled rows of mrp_resource_dataconfig, and clearing
 * it empties that grid. Every step reads and writes the shared data model, and the setValue calls
 * cascade through propertyChanged. beforeBindData runs applyPlanType with isload true so that
 * saved model values survive loading.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.business.helper.PlanProgramHelper;

public class ResourcePlanSchemePlugin extends AbstractFormPlugin {

    /**
     * Unlike the list plugin, this checks only the ispg parameter. The parent form id does not
     * change the caption here.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        
        super.preOpenForm(e);
        FormShowParameter formParamter = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = formParamter.getCustomParams();
        if (customParams.get("ispg") != null) { 
            String showMode = (String) customParams.get("ispg");
            if ("true".equalsIgnoreCase(showMode)) {
                formParamter.setCaption(ResManager.loadKDString("\u8d44\u6e90\u8bc4\u4f30\u65b9\u6848",
                        "ResourcePlanSchemePlugin_0", "mmc-mrp-formplugin", new Object[0]));
            }
        }
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String value = (String) getModel().getValue("chkgroupplantype");
        // isload=true keeps the saved model fields and the active tab. applyPlanType overwrites
        // two check groups, so the getValue reads below see those forced "1" values, not the
        // stored ones.
        applyPlanType(value,true);
        applyCheckGroup("chkgroupplan", (String) getModel().getValue("chkgroupplan"));
        applyCheckGroup("chkgrouplist", (String) getModel().getValue("chkgrouplist"));
        applyCheckGroup("chkgroupreq", (String) getModel().getValue("chkgroupreq"));
        applyCheckGroup("chkgroupsupply", (String) getModel().getValue("chkgroupsupply"));
    }

    public void afterCreateNewData(EventObject e) {
        String showMode = (String) getView().getFormShowParameter().getCustomParam("ispg");
        // Only assessment mode overrides the defaults of a new record. chkgpexec is not read
        // anywhere else in this plugin.
        if ("true".equalsIgnoreCase(showMode)) {
            // Assessment-mode new records start as plan type "2" with chkgpexec "3"; applyPlanType
            // then runs from propertyChanged and resets the model fields.
            getModel().setValue("chkgroupplantype", "2");
            getModel().setValue("chkgpexec", "3");
        }
    }



    public void propertyChanged(PropertyChangedArgs e) {
        String dn = e.getProperty().getName();
 
        switch (dn) {
        case "chkgroupplantype":
            // Only the first change-set entry is used and its new value is cast to String. A null
            // value falls to the non-"2" branch of applyPlanType.
            String val = (String) e.getChangeSet()[0].getNewValue();
            applyPlanType(val,false);
            break;
        case "chkgroupplan":
        case "chkgrouplist":
        case "chkgroupreq":
        case "chkgroupsupply":
            String fields = (String) e.getChangeSet()[0].getNewValue();
            applyCheckGroup(dn, fields);
            break;
        case "planmodel":
        case "listmodel":
        case "reqmodel":
        case "supplymodel":
        	// The raw new value is passed on. It is null when a model is cleared, including by
        	// applyPlanType, and modelChange then deletes that model's entry rows.
        	modelChange(dn, e.getChangeSet()[0].getNewValue());
            break;
        default:
            break;
        }
    }
    
    /**
     * 资源注册配置发生变化时
     *
     */
    private void modelChange(String propertyName, Object newObject) {
    	// Each model field owns one entry grid, for example "reqmodel" maps to "reqentity".
    	String entryKey ="";
    	switch (propertyName) {
        case "planmodel":
        	entryKey = "planentity";
            break;
        case "listmodel":
        	entryKey = "listentity";
            break;
        case "reqmodel":
        	entryKey = "reqentity";
            break;
        case "supplymodel":
        	entryKey = "supplyentity";
            break;
        default:
            break;
        }
    	// A cleared or non-object value empties the matching entry grid; an unknown property name
    	// gives an empty key, which deleteEntryData ignores.
    	if (!(newObject instanceof DynamicObject)) {
        	
            // 其他场景，一律删除现有的参数
            deleteEntryData(entryKey);
        }
    	else {
    		DynamicObject resRegistConfig = (DynamicObject) newObject;
    		createEntry(propertyName,entryKey,resRegistConfig);
    	}
    	
    }
    
    /**
     * 删除分录参数
     *
     */
    private void deleteEntryData(String entryKey) {
        // A blank key or an entry missing from this form's metadata makes this a no-op instead of
        // an error.
        if (StringUtils.isNotBlank(entryKey)) {
            // 删除单据体分录
            if(hasProperty(entryKey)) {
            	getModel().deleteEntryData(entryKey);
            }
        }

    }
    
    /**
     * 是否有该字段
     *
     */
    private boolean hasProperty(String prop) {
    	IDataModel model = getModel();
    	MainEntityType dataEntityType = model.getDataEntityType();
    	// The lookup runs on the main entity type's metadata, so it finds only properties defined
    	// on this form's entity.
    	IDataEntityProperty property = dataEntityType.findProperty(prop);
    	return (property != null);
    }
    
    /**
     * 创建对应分录参数
     *
     */
    private void createEntry(String propertyName, String entryKey, DynamicObject resRegistConfig) {
    	// 如果当前资源注册配置已经存在对应的分录参数，则先将其删除
        deleteEntryData(entryKey);
        
        // These name the two entry columns to fill, for example "supplymodel" gives supplyresource
        // and supplyfieldtran. An unknown name leaves both empty.
        String fieldKey = "";
        String tagKey = "";
    	switch (propertyName) {
    	case "planmodel":
    		fieldKey = "planresource";
    		tagKey = "planfieldtran";
    		break;
    	case "listmodel":
    		fieldKey = "listresource";
    		tagKey = "listfieldtran";
    		break;
    	case "reqmodel":
    		fieldKey = "reqresource";
    		tagKey = "reqfieldtran";
    		break;
    	case "supplymodel":
    		fieldKey = "supplyresource";
    		tagKey ="supplyfieldtran";
    		break;
    	default:
    		break;
    	}
    	
    	// 从资源字段转换关系中，查找对应信息
        DynamicObjectCollection resDataConfigs  =
            this.getResourceDataConfig(resRegistConfig == null ? Long.valueOf(0L) : resRegistConfig.getPkValue(), null);

        // 如果资源字段转换配置为空，则直接退出
        if(resDataConfigs == null || resDataConfigs.isEmpty()) {
        	// The grid stays empty because it was already cleared at the start of this method.
        	return;
        }
        else {
            // 批量数据添加到分录中
            this.batchCreateEntrys(entryKey,fieldKey,tagKey,resDataConfigs);
        }
    	
    }
    
    /**
     * 获取资源字段转换关系
     *
     */
    private DynamicObjectCollection getResourceDataConfig(Object resRegistId, QFilter qFilter) {
        // 资源注册配置的ID
        QFilter qFilterId = new QFilter("cgnumber", "=", resRegistId);
        // 必须为启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // 查询属性
        String selectProPerty = "id,billfieldtransfer.srcbill srcbill,billfieldtransfer.id tranid";
        QFilter[] qFilters;
        // The optional filter is appended to the registration id and enabled checks. The only
        // caller in this plugin passes null, so just the two base filters apply.
        qFilters = qFilter == null ? new QFilter[] { qFilterId, qFilterEnable } : new QFilter[] { qFilterId, qFilterEnable, qFilter } ;
        // The aliases srcbill and tranid give the names that initVs reads from each returned row.
        return QueryServiceHelper.query("mrp_resource_dataconfig",
            selectProPerty, qFilters);
    }
    
    /**
     * 批量插入数据
     *
     */
    private void batchCreateEntrys(String entryKey, String fieldKey, String tagKey, DynamicObjectCollection resDataConfigs) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // The rows are built into a TableValueSetter and created in one batch between beginInit
        // and endInit. updateView then refreshes the entry on screen.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 初始化批量数据
        this.initVs(vs,fieldKey,tagKey,resDataConfigs);
        model.batchCreateNewEntryRow(entryKey, vs);
        model.endInit();
        this.getView().updateView(entryKey);
    }
    
    /**
     * 初始化插入数据
     *
     */
    private void  initVs(TableValueSetter vs, String fieldKey, String tagKey, DynamicObjectCollection resDataConfigs) {
        // 添加字段
        vs.addField("seq", new Object[0]);
        // The field order seq, fieldKey, tagKey must match the order of values in each addRow.
        vs.addField(fieldKey, new Object[0]);
        vs.addField(tagKey,new Object[0]);
        // Rows whose source bill is null or no longer exists are skipped; seq counts only the rows
        // added, so it runs 1, 2, 3 without gaps.
        int seq = 0;
        for(int i = 0 ; i < resDataConfigs.size() ; i++) {
        	DynamicObject resDataConfig = resDataConfigs.get(i);
        	Object srcbill = resDataConfig.get("srcbill");
        	if((srcbill != null) && PlanProgramHelper.entityObjectIsExist(srcbill)) {
        		// The resource column gets the dataconfig row id and the field-transfer column
        		// gets the transfer id.
        		vs.addRow(new Object[] {++seq , resDataConfig.get("id"),resDataConfig.get("tranid")});
        	}
        }
    }
    
    /**
     * The four blocks differ only in field names, and a group name that matches none of them
     * changes nothing. A null val takes the else branch, so the day field is enabled and required.
     */
    private void applyCheckGroup(String checkGroup, String val) {
        DecimalEdit dayEdit;
        if ("chkgroupplan".equalsIgnoreCase(checkGroup)) {
        	dayEdit = getView().getControl("planday");
            // "1" disables the group's own day field, sets it to 0 and makes it optional; any
            // other value enables it and makes it required.
            if ("1".equals(val)) {
                getView().setEnable(Boolean.FALSE, new String[] {"planday"});
                
                // The day is zeroed before it becomes optional, so a disabled field never keeps an
                // old nonzero value.
                getModel().setValue("planday", Integer.valueOf(0));
                dayEdit.setMustInput(false);
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"planday"});
                
                dayEdit.setMustInput(true);
            } 
        } 
        
        if ("chkgrouplist".equalsIgnoreCase(checkGroup)) {
        	dayEdit = getView().getControl("listday");
            if ("1".equals(val)) {
                getView().setEnable(Boolean.FALSE, new String[] {"listday"});
                getModel().setValue("listday", Integer.valueOf(0));
                dayEdit.setMustInput(false);
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"listday"});
                dayEdit.setMustInput(true);
            } 
        } 
        
        if ("chkgroupreq".equalsIgnoreCase(checkGroup)) {
        	dayEdit = getView().getControl("reqday");
            if ("1".equals(val)) {
                getView().setEnable(Boolean.FALSE, new String[] {"reqday"});
                getModel().setValue("reqday", Integer.valueOf(0));
                dayEdit.setMustInput(false);
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"reqday"});
                dayEdit.setMustInput(true);
            } 
        } 
        
        if ("chkgroupsupply".equalsIgnoreCase(checkGroup)) {
        	dayEdit = getView().getControl("supplyday");
            if ("1".equals(val)) {
                getView().setEnable(Boolean.FALSE, new String[] {"supplyday"});
                getModel().setValue("supplyday", Integer.valueOf(0));
                dayEdit.setMustInput(false);
            } else {
                getView().setEnable(Boolean.TRUE, new String[] {"supplyday"});
                dayEdit.setMustInput(true);
            } 
        }
    }

    private void applyPlanType(String val,boolean isload) {

		BasedataEdit planModelEdit = getView().getControl("planmodel");
		BasedataEdit listModelEdit = getView().getControl("listmodel");
		BasedataEdit reqModelEdit = getView().getControl("reqmodel");
		BasedataEdit supplyModelEdit = getView().getControl("supplymodel");
       
        // Type "2" requires the req and supply models and sets the plan and list checks to "1".
        // Other types do the reverse. These setValue calls fire propertyChanged, which runs
        // applyCheckGroup again for the affected groups.
        if ("2".equals(val)) {
        			planModelEdit.setMustInput(false);
					listModelEdit.setMustInput(false);
					reqModelEdit.setMustInput(true);
					supplyModelEdit.setMustInput(true);
					getModel().setValue("chkgroupplan", "1");
					getModel().setValue("chkgrouplist", "1");
        } 
        else{
		   supplyModelEdit.setMustInput(false);
           reqModelEdit.setMustInput(false);
           listModelEdit.setMustInput(true);
           planModelEdit.setMustInput(true);
           getModel().setValue("chkgroupreq", "1");
           getModel().setValue("chkgroupsupply", "1");
        }	
       if(!isload)
	   {
		  // This block runs only for a user change, not for loading. It switches to tab tabpageap5
		  // and clears all four models. Through propertyChanged and modelChange, each clear also
		  // empties the matching entry grid, so no rows from the old type remain.
		  Tab control = this.getView().getControl("tabap");
		  control.activeTab("tabpageap5");
		  getModel().setValue("planmodel", null);
		  getModel().setValue("listmodel", null);
		  getModel().setValue("reqmodel", null);
		  getModel().setValue("supplymodel", null);
	   }

    }
}
