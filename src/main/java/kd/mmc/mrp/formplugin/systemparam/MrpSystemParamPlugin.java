/*
 * Backs the MRP system parameter form, which has two clickable fields. One lets the user pick a
 * field of the purchase order bill (pm_purorderbill) from a modal field-selection form. The other
 * opens the supply-demand range bill (mrp_supdem_rangenew) for the parent form's organization.
 * registerListener wires the clicks, and click decides which modal form to show. Each modal gets
 * its own close-callback action id, so closedCallBack can write back the right values: caption
 * plus field key, or range id plus range text. propertyChanged keeps the stored range id in step
 * when the range text is cleared.
 */
package kd.mmc.mrp.formplugin.systemparam;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 计划运算系统参数插件
 */
public class MrpSystemParamPlugin extends AbstractFormPlugin {
	//取数字段选择表单
    private static final String FORMID_SELECTFIELD = "msplan_billfieldselect";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_TAG = "fieldtag";
    private static final String CUSTPARAM_TREENODES = "treenodes";
    private static final String CLOSECALLBACK_FIELDSELECT = "fileld_select";
    private static final String SUPDEM_RANGE = "supdem_range";
    private static final String SUPDEM_RANGE_ID = "supdem_range_id";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default is applied only when fieldname is null, so a value already loaded into the
        // new data is kept.
        String fieldname = (String)this.getModel().getValue(FIELD_NAME);
        if(fieldname != null){
            return;
        }
        this.getModel().setValue(FIELD_NAME, ResManager.loadKDString("物料明细.交货日期","MrpSystemParamPlugin_0","mmc-mrp-formplugin" ,new Object[0]));//默认为采购订单物料明细的交货日期
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{FIELD_NAME,SUPDEM_RANGE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before it is compared, because all the constants it is checked
        // against are lower case.
        String key = c.getKey().toLowerCase();
        if(FIELD_NAME.equals(key)){
            final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_purorderbill");
            final BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
            // The tree includes the primary key field and only physical fields, so the user can
            // pick only stored columns.
            parameter.setIncludePKField(true);
            parameter.setOnlyPhysicsField(true);

            TreeNode srcBillNode = this.buildBillTreeNodes(parameter);
            // The tree travels to the selection form as a JSON string under the custom parameter
            // "treenodes".
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            showBillFieldForm(nodesJson, CLOSECALLBACK_FIELDSELECT);
        } else if(SUPDEM_RANGE.equals(key)){
        	// Zero in supdem_range_id and orgId means "none found". The branches below test for a
        	// value greater than zero.
        	Long supdem_range_id = 0L;
        	String supdem_range = "";
        	Long orgId = 0L;
        	DynamicObject org = null;
        	//1.获取组织
        	IFormView parentView = getView().getParentView();
        	// The organization is read only when a parent view exists and its data entity has an
        	// "orgfield" property. Otherwise orgId stays 0.
        	if(parentView != null && parentView.getModel().getDataEntity().containsProperty("orgfield")) {
        		org = (DynamicObject)parentView.getModel().getValue("orgfield");
        		if(org != null) {
        			orgId = org.getLong("id");
        		}
        	}
        	
        	// A single show parameter serves both the edit branch and the add-new branch. It
        	// carries the SUPDEM_RANGE close callback.
        	BillShowParameter parameter = this.getParam();
        	if(orgId > 0) {
        		//2.查询供需范围
        		QFilter qFilterOrg = new QFilter("org", "=", orgId);
        		// The query is capped at one row, so if an organization has several ranges only
        		// the first row returned is used. try-with-resources closes the DataSet.
        		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), 
                        "mrp_supdem_rangenew", "id,billno", new QFilter[] {qFilterOrg}, null, 1)){
        			if(dataSet.hasNext()) {
        				Row row = dataSet.next();
        				supdem_range_id = row.getLong(0);
        				// The display text joins bill number and organization name. For example,
        				// billno "R001" and org name "Plant A" give "R001-Plant A".
        				supdem_range = String.format("%s-%s", row.getString(1), org.getString("name"));
        			}
        		}
        	}
        	//3.跳转供需范围
        	if(supdem_range_id > 0) {
        		// An existing range opens in edit mode. Its id and text are written back at once,
        		// and closedCallBack may overwrite them when the form returns data.
        		parameter.setStatus(OperationStatus.EDIT);
    			parameter.setPkId(supdem_range_id);
    			this.getView().showForm(parameter);
    			//回填供需范围id
    			this.getModel().setValue(SUPDEM_RANGE_ID, supdem_range_id);
    			//回填供需范围
    			this.getModel().setValue(SUPDEM_RANGE, supdem_range);
        	} else  {
        		// With no organization, or no range for it, a new range bill opens. The org id is
        		// passed as a string, which is "0" when no organization was found.
        		parameter.setStatus(OperationStatus.ADDNEW);
        		parameter.setCustomParam("org", orgId.toString());
        		this.getView().showForm(parameter);
        	}
        }
    }
    /**
     * Builds the modal parameters for the supply-demand range bill. The action id SUPDEM_RANGE
     * routes its return data to the second branch of closedCallBack.
     */
    private BillShowParameter getParam() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrp_supdem_rangenew");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        parameter.setCloseCallBack(new CloseCallBack(this, SUPDEM_RANGE));
        parameter.setAppId("mrp");
        return parameter;
    }
    /**
     * 弹出字段取数选择
     */
    private void showBillFieldForm(String nodesJson, String callBackId){
        // Opens the field-selection form modally. The given callBackId lets closedCallBack
        // recognise the returned field key.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    /**
     * 构建字段树结构
     * @param parameter 构建参数
     * @return 树结构
     */
    public TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        // The root node has the empty id "" and is shown expanded. Fields whose parent is not in
        // the flat list hang under it as header fields.
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);// 默认展开

        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter); // 字段平铺结构
        // 如果包含单据体，可能遇到节点增加，要封装成树结构
        Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
        // Every node is indexed by id before any linking. That way a child listed before its
        // parent still finds it. A duplicate id keeps the last node put.
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        TreeNode parentNode;
        // 树形结构封装
        for (TreeNode node : fldNodes) {
            // If the parent id matches no field node, the node is re-parented to the root.
            // Otherwise it becomes a child of its entry node.
            parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) { // 上级节点，即单据头
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    /**
     * Return data is routed by action id. A null return, for example when the modal closes without
     * a choice, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData != null && CLOSECALLBACK_FIELDSELECT.equals(closedCallBackEvent.getActionId())){
            // The return value is the field key. Its full caption is built from the purchase order
            // metadata for display, and the key itself goes into fieldtag.
            String fieldId = (String)returnData;
            MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType("pm_purorderbill");
            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcbillMainType,fieldId);
            this.getModel().setValue(FIELD_NAME, fieldCaption);
            this.getModel().setValue(FIELD_TAG, fieldId);
        } else if(returnData != null && SUPDEM_RANGE.equals(closedCallBackEvent.getActionId())) {
        	// The range form returns a map. "id" and "billno" go through DataType.convertValue to
        	// become Long and String.
        	Map<String, Object> returnMap = (Map<String, Object>) returnData;
        	//供需范围Id
        	Long rangeId = (Long) DataType.convertValue(DataType.LongType, returnMap.get("id"));
        	//供需范围
        	String billno = (String) DataType.convertValue(DataType.StringType, returnMap.get("billno"));
        	this.getModel().setValue(SUPDEM_RANGE_ID, rangeId);
        	this.getModel().setValue(SUPDEM_RANGE, billno);
        }
        
    }

    /**
     * When the range text becomes null or blank, the id is reset to 0 so it never points at a
     * range the text no longer shows. Non-empty changes leave the id as it is.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //如果供需范围为空，把id设置为0
        if(SUPDEM_RANGE.equals(name)) {
        	 ChangeData[] changeSet = e.getChangeSet();
        	 for (ChangeData changeData : changeSet) {
                 Object newValue = changeData.getNewValue();
                 if(newValue == null || StringUtils.isBlank(newValue.toString())) {
                	 this.getModel().setValue(SUPDEM_RANGE_ID, 0L);
                 }
             }
        }
    }
}
