/*
 * Drives the resource-plan bill forms: filling the start and end tasks and checkgbill from list
 * pop-ups, and enabling the start, unstart, lock and unlock buttons from the workstatus value. It
 * also prepares and closes out ECN bills of type msplan_eqxneedplan. beforeClick opens a filtered
 * list whose close-callback action id tells closedCallBack which fields to fill from the chosen
 * row. When an ECN bill is opened with the showreport parameter, afterBindData merges the change
 * rows of the msplan_eqtneedplan record linked by ecnbillid into the entry grid and then clears
 * their change flags. After that bill is saved or submitted, the linked record's isdeal is set to
 * true.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 交换计划平台
 *
 */
public class ResourcePlanPlugin extends AbstractFormPlugin {

	/**
	 * Keys of the toolbar buttons that setViewStyle and afterBindData enable or disable according
	 * to workstatus.
	 */
	private static final String BAR_UNLOCK = "bar_unlock";
	private static final String WORKSTATUS = "workstatus";
	private static final String BAR_START = "bar_start";
	private static final String BAR_UNSTART = "bar_unstart";
	private static final String BAR_LOCK = "bar_lock";

	/**
	 * Click listeners are what make beforeClick run for these text fields; checkgbill exists only
	 * on the two tool forms, so it is registered only when the source is a bill view with one of
	 * those form ids.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit edit = this.getControl("start");
		edit.addClickListener(this);
		TextEdit edit2 = this.getControl("end");
		edit2.addClickListener(this);
		Object source = e.getSource();
		if (source instanceof BillView) {
			String formId = ((BillView) source).getFormId();
			if ("msplan_toolneedplan".equalsIgnoreCase(formId) || "msplan_toolxneedplan".equalsIgnoreCase(formId)) {
				// 注册检验单
				TextEdit edit3 = this.getControl("checkgbill");
				edit3.addClickListener(this);
			}
		}
	}

	/**
	 * 添加开始交换任务编号和名称
	 * 
	 * @param evt
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		// Both task fields open the same pmts_task list filtered to scheduletype 3; only the
		// callback action id differs, and closedCallBack uses it to decide whether the start or
		// the end fields are filled.
		if ("start".equalsIgnoreCase(fieldKey) || "end".equalsIgnoreCase(fieldKey)) {
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmts_task",
					false, 0);
			if ("start".equalsIgnoreCase(fieldKey)) {
				listShowParameter.setCloseCallBack(new CloseCallBack(this, "msplanResourcePlanstart"));
			} else if ("end".equalsIgnoreCase(fieldKey)) {
				listShowParameter.setCloseCallBack(new CloseCallBack(this, "msplanResourcePlanend"));
			}
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("scheduletype", "=", "3"));
			this.getView().showForm(listShowParameter);
		}
		// The checkgbill pop-up lists pom_mroorder bills with billstatus C and returns under the
		// action id pommroorder.
		if ("checkgbill".equalsIgnoreCase(fieldKey)) {
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mroorder",
					false, 0);
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "pommroorder"));
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("billstatus", "=", "C"));
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * 添加开始交换任务编号和名称
	 * 
	 * @param e
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the first selected row is used; the bill is reloaded by its primary key to copy its
		// billno into the text field and keep its id in checkgbillid.
		if ("pommroorder".equalsIgnoreCase(e.getActionId())) {
			if (e.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				if (col.size() > 0) {
					DynamicObject obj = BusinessDataServiceHelper.loadSingle(col.get(0).getPrimaryKeyValue(),
							"pom_mroorder", "id,billno");
					this.getModel().setValue("checkgbill", obj.getString("billno"));
					this.getModel().setValue("checkgbillid", obj.getLong("id"));
				}
			}
		}
		// A start pick fills start, stime and starttaskid from the task's name, planned start date
		// and id; an end pick fills end, ftime and endtaskid from its name, planned end date and
		// id.
		if ("msplanResourcePlanstart".equalsIgnoreCase(e.getActionId())
				|| "msplanResourcePlanend".equalsIgnoreCase(e.getActionId())) {
			if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				if (col.size() > 0) {
					DynamicObject obj = BusinessDataServiceHelper.loadSingle(col.get(0).getPrimaryKeyValue(), "pmts_task",
							"id,name,planstartdate,planenddate");
					if ("msplanResourcePlanstart".equalsIgnoreCase(e.getActionId())) {
						String sname = obj.getString("name");
						if (sname.length() > 50) {
							this.getModel().setValue("start", sname.substring(0, 49));
						} else {
							this.getModel().setValue("start", sname);
						}

						this.getModel().setValue("stime", obj.getDate("planstartdate"));
						this.getModel().setValue("starttaskid", obj.getLong("id"));
					} else {
						String sname = obj.getString("name");
						if (sname.length() > 50) {
							this.getModel().setValue("end", sname.substring(0, 49));
						} else {
							this.getModel().setValue("end", sname);
						}
						this.getModel().setValue("ftime", obj.getDate("planenddate"));
						this.getModel().setValue("endtaskid", obj.getLong("id"));
					}
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Sets the four buttons for a status code and then refreshes the view: A enables unstart and
	 * lock, B enables only unlock, and any other value enables start and lock. afterDoOperation
	 * passes A after start, B after lock and C after unlock or unstart.
	 */
	private void setViewStyle(String type) {
		if ("A".equalsIgnoreCase(type)) {
			this.getView().setEnable(Boolean.FALSE, BAR_START);
			this.getView().setEnable(Boolean.TRUE, BAR_UNSTART);
			this.getView().setEnable(Boolean.TRUE, BAR_LOCK);
			this.getView().setEnable(Boolean.FALSE, BAR_UNLOCK);
			this.getView().invokeOperation("refresh");
		} else if ("B".equalsIgnoreCase(type)) {
			this.getView().setEnable(Boolean.FALSE, BAR_START);
			this.getView().setEnable(Boolean.FALSE, BAR_UNSTART);
			this.getView().setEnable(Boolean.FALSE, BAR_LOCK);
			this.getView().setEnable(Boolean.TRUE, BAR_UNLOCK);
			this.getView().invokeOperation("refresh");
		} else {
			this.getView().setEnable(Boolean.TRUE, BAR_START);
			this.getView().setEnable(Boolean.FALSE, BAR_UNSTART);
			this.getView().setEnable(Boolean.TRUE, BAR_LOCK);
			this.getView().setEnable(Boolean.FALSE, BAR_UNLOCK);
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterBindData(EventObject e) {
		// Same button pattern as setViewStyle, but without a refresh, applied whenever data is
		// bound; a null workstatus leaves the buttons as they are.
		String wss = (String) this.getModel().getValue(WORKSTATUS);
		if (wss != null) {
			if ("A".equals(wss)) {
				this.getView().setEnable(Boolean.FALSE, BAR_START);
				this.getView().setEnable(Boolean.TRUE, BAR_UNSTART);
				this.getView().setEnable(Boolean.TRUE, BAR_LOCK);
				this.getView().setEnable(Boolean.FALSE, BAR_UNLOCK);
			} else if ("B".equals(wss)) {
				this.getView().setEnable(Boolean.FALSE, BAR_START);
				this.getView().setEnable(Boolean.FALSE, BAR_UNSTART);
				this.getView().setEnable(Boolean.FALSE, BAR_LOCK);
				this.getView().setEnable(Boolean.TRUE, BAR_UNLOCK);
			} else {
				this.getView().setEnable(Boolean.TRUE, BAR_START);
				this.getView().setEnable(Boolean.FALSE, BAR_UNSTART);
				this.getView().setEnable(Boolean.TRUE, BAR_LOCK);
				this.getView().setEnable(Boolean.FALSE, BAR_UNLOCK);
			}
		}
		addXNeedPlanAdvData();
		super.afterBindData(e);
	}

	/**
	 * 给计划平台ECN单据初始化数据
	 */
	private void addXNeedPlanAdvData() {
		String formId = this.getView().getFormShowParameter().getFormId();
		// Only ECN bills opened with a showreport custom parameter are merged; the change rows
		// come from the msplan_eqtneedplan record whose ecnbillid equals this bill's primary key.
		if ("msplan_eqxneedplan".equalsIgnoreCase(formId)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams.get("showreport") != null) {
				Object id = this.getModel().getDataEntity().getPkValue();
				DynamicObjectCollection entryitem = QueryServiceHelper.query("msplan_eqtneedplan", getEqtFields(),
						new QFilter[] { new QFilter("ecnbillid", "=", id) });
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				// 需要删除的SEQ
				Set<Integer> seqset = new HashSet<>(50);
				DynamicObjectCollection olditems = dataEntity.getDynamicObjectCollection("entryentity");
				int addcount = 0;
				// Each change row is handled by advtype: ,A rows are only counted here and
				// appended later, ,B rows mark the matching existing row for deletion, and any
				// other type overwrites that row's stime, ftime and qty with the adv values. A row
				// matches when its srcbillentryid equals the change row's srcentryid; a change row
				// with no match is ignored.
				for (DynamicObject item : entryitem) {
					Long srcid = item.getLong("entryentity.srcentryid");
					String atype = item.getString("entryentity.advtype");
					if (",A".equalsIgnoreCase(atype)) {
						// 插入全新的
						addcount++;
						continue;
					}
					for (DynamicObject olditem : olditems) {
						// seq is 1-based while the model's row index is 0-based, so the row with
						// seq 3 is addressed as index 2.
						int seq = olditem.getInt("seq") - 1;
						if (srcid.equals(olditem.getLong("srcbillentryid"))) {
							if (",B".equalsIgnoreCase(atype)) {
								// 需要删除的记录
								seqset.add(seq);
								break;
							}
							// 用变更后的时间和数量覆盖原行
							this.getModel().setValue("stime", item.getDate("entryentity.advstime"), seq);
							this.getModel().setValue("ftime", item.getDate("entryentity.advftime"), seq);
							this.getModel().setValue("qty", item.getBigDecimal("entryentity.advqty"), seq);
							break;
						}
					}
				}
				// New rows are appended before any deletion; because they go after the existing
				// rows, the 0-based indexes collected in seqset still point at the original rows
				// when deleteEntryRows runs.
				if (addcount > 0) {
					// 批量插入行数据
					batchaddrow(entryitem, olditems.size());
				}
				if (!seqset.isEmpty()) {
					this.getModel().deleteEntryRows("entryentity", getArraysBySet(seqset));
				}
				//根据特定字段修改状态为初始值
				setPropertyNotChange();
			}
		}
	}

	/**
	 * 获得子体的相关字段
	 * 
	 * @return
	 */
	private String getEqtFields() {
		// Builds the select list for the query in addXNeedPlanAdvData; every entryentity field
		// read there or in batchaddrow has to appear here.
		StringBuilder fieldlst = new StringBuilder();
		fieldlst.append("id,");
		fieldlst.append("entryentity.id,");
		fieldlst.append("entryentity.start,");
		fieldlst.append("entryentity.end,");
		fieldlst.append("entryentity.starttaskid,");
		fieldlst.append("entryentity.endtaskid,");
		fieldlst.append("entryentity.resource,");
		fieldlst.append("entryentity.qty,");
		fieldlst.append("entryentity.unit,");
		fieldlst.append("entryentity.stime,");
		fieldlst.append("entryentity.ftime,");
		fieldlst.append("entryentity.advtype,");
		fieldlst.append("entryentity.advqty,");
		fieldlst.append("entryentity.advstime,");
		fieldlst.append("entryentity.advftime,");
		fieldlst.append("entryentity.srcentryid");
		return fieldlst.toString();
	}

	/**
	 * 批量插入新增类型的分录行
	 */
	private void batchaddrow(DynamicObjectCollection entryitem, int entrycount) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are created between beginInit and endInit, and updateView afterwards redraws the
		// entry grid so the new rows appear.
		model.beginInit();
		// The order of the fields added here must match the order of the values in each addRow
		// array, since values are assigned by position.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("seq");
		vs.addField("start");
		vs.addField("end");
		vs.addField("starttaskid");
		vs.addField("endtaskid");
		vs.addField("resource");
		vs.addField("unit");
		vs.addField("stime");
		vs.addField("ftime");
		vs.addField("qty");
		// The new rows follow the last existing row's 1-based seq.
		int seq = entrycount + 1;
		// For example, with 4 existing rows and two ,A change rows, the new rows get seq 5 and 6;
		// rows of any other advtype are skipped.
		for (DynamicObject item : entryitem) {
			String atype = item.getString("entryentity.advtype");
			if (",A".equalsIgnoreCase(atype)) {
				vs.addRow(new Object[] { seq, item.getString("entryentity.start"), item.getString("entryentity.end"),
						item.getLong("entryentity.starttaskid"), item.getLong("entryentity.endtaskid"),
						item.getLong("entryentity.resource"), item.getLong("entryentity.unit"),
						item.getDate("entryentity.stime"), item.getDate("entryentity.ftime"),
						item.getBigDecimal("entryentity.qty") });
				seq++;
			}
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * 将集合转换为int数组
	 * 
	 * @return
	 */
	private int[] getArraysBySet(Set<Integer> set) {
		// The indexes follow the HashSet's iteration order, not ascending order; an empty set
		// gives an empty array, though the caller only passes a non-empty set.
		int[] indexes = new int[set.size()];
		int i = 0;
		for (Iterator<Integer> its = set.iterator(); its.hasNext();) {
			indexes[i++] = its.next();
		}
		return indexes;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if (StringUtils.equals("start", operateKey)) {
			this.setViewStyle("A");
		}
		if (StringUtils.equals("lock", operateKey)) {
			this.setViewStyle("B");
		}
		if (StringUtils.equals("unlock", operateKey)
				|| StringUtils.equals("unstart", operateKey)) {
			this.setViewStyle("C");
		}
		// 更新ECN单据是否生成ECN的标识
		if ("msplan_eqxneedplan".equalsIgnoreCase(this.getView().getFormShowParameter().getFormId())) {
			// Only after save or submit of an ECN bill is the msplan_eqtneedplan record linked
			// through ecnbillid marked isdeal; when the load returns null, nothing is saved.
			if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) {
				// 保存或提交之后
				DynamicObject objitem = BusinessDataServiceHelper.loadSingle("msplan_eqtneedplan", "id,isdeal",
						new QFilter[] { new QFilter("ecnbillid", "=", this.getModel().getDataEntity().getPkValue()) });
				if (objitem != null) {
					objitem.set("isdeal", true);
					SaveServiceHelper.save(new DynamicObject[] { objitem });
				}
			}
		}

		super.afterDoOperation(args);
	}

	/**
	 * Sets the business-changed flag of each named property of dataEntity by its ordinal; for a
	 * base-data property, the companion property with the _id suffix gets the same flag. Keys that
	 * are not properties of the entity are skipped.
	 */
	public void setBizChanged(DynamicObject dataEntity, boolean isChanged, String... propKeys) {
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (String propKey : propKeys) {
			IDataEntityProperty property = properties.get(propKey);
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), isChanged);
				if (property instanceof BasedataProp) {
					property = properties.get(propKey + "_id");
					Optional.ofNullable(property)
							.ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), isChanged));
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Clears the changed flag of workcenter before closing, and on msplan_toolneedplan also
		// that of suppyidtype on every entry row, so edits to these fields alone are not counted
		// as business changes.
		setBizChanged(this.getModel().getDataEntity(true), false, "workcenter");
		if ("msplan_toolneedplan".equalsIgnoreCase(this.getView().getFormShowParameter().getFormId())) {
			DynamicObjectCollection entryColl = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection entryProperties = entryColl.getDynamicObjectType().getProperties();
			for (DynamicObject dynamicObject : entryColl) {
				IDataEntityProperty suppyTypeProperty = entryProperties.get("suppyidtype");
				if (suppyTypeProperty != null) {
					dynamicObject.getDataEntityState().setBizChanged(suppyTypeProperty.getOrdinal(), false);
				}
			}
		}
	}

	/**
	 * 去掉ECN需求计划页面相关字段的变更标识
	 */
	private void setPropertyNotChange() {
		// Clears the flags on the listed entry fields of every row, including the _id companions
		// of base-data fields, so the values written by addXNeedPlanAdvData are not counted as
		// business changes.
		if ("msplan_eqxneedplan".equalsIgnoreCase(this.getView().getFormShowParameter().getFormId())) {
			DynamicObjectCollection entryColl = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection entryProperties = entryColl.getDynamicObjectType().getProperties();
			List<String> lstf = new ArrayList<>();
			lstf.add("start");
			lstf.add("end");
			lstf.add("starttaskid");
			lstf.add("endtaskid");
			lstf.add("resource");
			lstf.add("unit");
			lstf.add("stime");
			lstf.add("ftime");
			lstf.add("qty");
			lstf.add("pgres");
			for (DynamicObject item : entryColl) {
				for (String pkey : lstf) {
					IDataEntityProperty entryProperty = entryProperties.get(pkey);
					if (entryProperty != null) {
						item.getDataEntityState().setBizChanged(entryProperty.getOrdinal(), false);
						if (entryProperty instanceof BasedataProp) {
							entryProperty = entryProperties.get(pkey + "_id");
							Optional.ofNullable(entryProperty)
									.ifPresent(p -> item.getDataEntityState().setBizChanged(p.getOrdinal(), false));
						}
					}
				}
			}
		}
	}

}
