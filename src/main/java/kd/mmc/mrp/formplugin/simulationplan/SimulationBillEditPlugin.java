/*
 * Runs the edit form of a simulation bill. It limits lookup choices to what the chosen simulation
 * plan allows, fills the summary entry from demand bills picked in popup lists, and starts a
 * simulated or a "become" (转正) MRP run against a plan. A simulation run passes the checks in
 * beforeDoOperation, then afterDoOperation builds a run number. After that, execGlobalPlan either
 * asks for confirmation, which resumes in confirmCallBack, or calls runMRP4Global directly;
 * runMRP4Global runs the engine and opens the log. The become path first has becomeValidator cache
 * the matching plan ids and a requiretype-to-source-entity map, then a plan list popup returns
 * through closedCallBack into the same execGlobalPlan path. Popup replies are matched by action
 * id, and the page cache carries values between these separate requests.
 */
package kd.mmc.mrp.formplugin.simulationplan;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.common.util.ControlUtil;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.PlanScopeUnit;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * mrp_simulation-模拟概要单据-编辑页面插件
 */
public class SimulationBillEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

  /**
   * Keys of the twenty quantity columns of the detail tree. afterBindData hides all of them and
   * then shows only those named by fieldentry rows, so a new column key must be listed here to be
   * hidden by default.
   */
  private static final String[] QTY_FIELDS = {"d_qty1", "d_qty2", "d_qty3", "d_qty4", "d_qty5", "d_qty6", "d_qty7",
      "d_qty8", "d_qty9", "d_qty10", "d_qty11", "d_qty12", "d_qty13", "d_qty14", "d_qty15", "d_qty16", "d_qty17",
      "d_qty18", "d_qty19", "d_qty20"};

  /**
   * Used both as a popup parameter key and as a page cache key for the resource register id.
   * getrequire reads back from the cache what addNewEntry stored under the same literal.
   */
  private static final String RESOURCE_REGISTER = "resourceregister";
  /**
   * Key for the demand source bill, shared between the popup maps and the page cache in the same
   * way.
   */
  private static final String DEMANDBILL = "demandbill";

  /**
   * Makes this plugin the pre-lookup filter for the org, requireorg, configuredcode, plan and
   * requiretype fields, so beforeF7Select handles all five, and makes the billnumber cell
   * clickable for click. Each control is null-checked, so a layout without one of them still
   * loads.
   */
  @Override
  public void registerListener(final EventObject e) {
    BasedataEdit basedataEdit = this.getControl("org");
    if (basedataEdit != null) {
      basedataEdit.addBeforeF7SelectListener(this);
    }

    basedataEdit = this.getControl("requireorg");
    if (basedataEdit != null) {
      basedataEdit.addBeforeF7SelectListener(this);
    }

    basedataEdit = this.getControl("configuredcode");
    if (basedataEdit != null) {
      basedataEdit.addBeforeF7SelectListener(this);
    }

    basedataEdit = this.getControl("plan");
    if (basedataEdit != null) {
      basedataEdit.addBeforeF7SelectListener(this);
    }
    this.addClickListeners(new String[] {"billnumber"});

    BasedataEdit entrybilltype = this.getView().getControl("requiretype");
    if (entrybilltype != null) {
      entrybilltype.addBeforeF7SelectListener(this);
    }
  }

  /**
   * Sets the column layout for each bill: fieldentry rows (fieldkey, fieldname) decide which
   * d_qtyN columns appear and what they are titled. For example, a row ("d_qty3", "Week 3") shows
   * column d_qty3 with that caption, while the other nineteen stay hidden.
   */
  @Override
  public void afterBindData(EventObject e) {
    // All columns are hidden first, so that only those listed in fieldentry end up visible.
    this.getView().setVisible(false, QTY_FIELDS);
    DynamicObjectCollection col =
        this.getModel().getDataEntity().getDynamicObjectCollection("fieldentry");
    col.forEach(entry -> {
      QtyEdit qty = this.getControl(entry.getString("fieldkey"));
      qty.setCaption(new LocaleString(entry.getString("fieldname")));
      this.getView().setVisible(true, new String[] {entry.getString("fieldkey")});
    });
  }

  /**
   * Clicking billnumber in a summary row opens a modal list of demand bills for that row's
   * requiretype. The reply comes back to closedCallBack under action id "mrp_require_bill_list"
   * and replaces the clicked row.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    if (StringUtils.equalsIgnoreCase(key, "billnumber")) {

      // Both a plan and a requiretype on the focused row are required before the list opens. The
      // row number shown in the message is 1-based.
      DynamicObject plangram =
          DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "plan");
      if (plangram == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先填写模拟方案。",
                "SimulationBillEditPlugin_0", "mmc-mrp-formplugin"));
        return;
      }
      EntryGrid entryGrid = this.getControl("entryentity");
      // The focused row, not a selected row, decides which summary row the popup result will
      // replace.
      int focusRow = entryGrid.getEntryState().getFocusRow();
      DynamicObject resData = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),
          "requiretype", focusRow);
      if (resData == null) {
        this.getView().showTipNotification(
            String.format(
                ResManager.loadKDString("需求范围第%s行，请先录入需求单据类型。", "SimulationBillEditPlugin_18",
                    "mmc-mrp-formplugin"),
                focusRow + 1));
        return;
      }

      // Collects "billid-billentryid" keys of the other rows so the popup can leave out demand
      // lines already in the summary. For example, a row with billid 100 and billentryid 5 gives
      // "100-5". Rows with a blank or 0 bill id are skipped, and the focused row is left out
      // because it is about to be replaced.
      int size = this.getModel().getEntryRowCount("entryentity");
      Set<String> existdata = new HashSet<>(size - 1);
      for (int i = 0; i < size; i++) {
        if (i != focusRow) {
          String billid =
              String.valueOf(DynamicObjDataUtil.getDataModelData(this.getModel(), "billid", i));
          String billentryid = String
              .valueOf(DynamicObjDataUtil.getDataModelData(this.getModel(), "billentryid", i));
          if (!DynamicObjDataUtil.isNullStringOr0Long(billid)) {
            existdata.add(billid + '-' + billentryid);
          }
        }
      }

      // The requiretype is a resource data config. Its billfieldtransfer.srcbill names the demand
      // bill entity the popup must list, and its name becomes the popup caption.
      long resId = (Long) resData.getPkValue();
      String caption = resData.getString("name");
      resData =
          QueryServiceHelper.queryOne("mrp_resource_dataconfig",
              "billfieldtransfer.srcbill srcbill",
              new QFilter[] {new QFilter("id", "=", resId)});
      // The source bill entity reaches the popup under DEMANDBILL.
      String billId = resData.getString("srcbill");
      Map<String, Object> map = new HashMap<>();
      // "row" lets the reply handler know which row to delete. existdata is sent as a JSON array
      // string.
      map.put(RESOURCE_REGISTER, resId == 0 ? "" : Long.toString(resId));
      map.put(DEMANDBILL, billId);
      map.put("row", String.valueOf(focusRow));
      map.put("existdata", JSON.toJSONString(existdata));
      ControlUtil.showForm("mrp_require_bill_list", map,
          "mrp_require_bill_list", this.getView(), this, ShowType.Modal,
          caption);
    }
  }

  /**
   * A copied bill is re-dated to now, and enddate is worked out again as simulationdate plus the
   * plan's planoutlook days, so for example a 30-day outlook from the 1st gives the 31st. The
   * simulation results are then cleared so the copy has none of the source's output.
   */
  public void afterCopyData(EventObject e) {
    Date date = new Date();
    this.getModel().setValue("simulationdate", date);
    if (this.getModel().getValue("plan") != null) {
      DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
      int planoutlook = plan.getInt("planoutlook");
      Calendar instance = Calendar.getInstance();
      instance.setTime(date);
      instance.add(Calendar.DATE, planoutlook);
      this.getModel().setValue("enddate", instance.getTime());
    }
    // entryentity is not cleared here, so the copied demand rows stay on the new bill.
    this.getModel().deleteEntryData("treeentryentity");
    this.getModel().deleteEntryData("fieldentry");
    this.getModel().deleteEntryData("groupentryentity");
  }

  /**
   * Runs pre-checks by operation key: execute goes through beforeCalculate, getrequire needs a
   * plan, and become goes through becomeValidator. e.setCancel(true) stops the operation when a
   * check fails.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    FormOperate operate = (FormOperate) e.getSource();
    String operateKey = operate.getOperateKey();
    if ("execute".equals(operateKey)) {
      beforeCalculate(e);
    } else if ("getrequire".equals(operateKey)) {
      if (this.getModel().getValue("plan") == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先填写模拟方案。",
                "SimulationBillEditPlugin_0", "mmc-mrp-formplugin"));
        e.setCancel(true);
        return;
      }
    } else if ("become".equals(operateKey)) {
      becomeValidator(e);
    }
  }

  /**
   * 模拟转正操作校验
   */
  private void becomeValidator(BeforeDoOperationEventArgs e) {
    if ("A".equals(this.getModel().getValue("closestatus"))) {
      this.getView().showTipNotification(ResManager.loadKDString("单据已关闭，不允许模拟转正。",
          "SimulationBillEditPlugin_9", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }
    if (!"B".equals(this.getModel().getValue("simulationstatus"))) {
      this.getView().showTipNotification(ResManager.loadKDString("模拟状态不为已模拟，不允许模拟转正。",
          "SimulationBillEditPlugin_10", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }

    // entryentity  仅过滤出模拟概要数据来源为选单的数据,剔除新增分录数据
    int count = this.getModel().getEntryRowCount("entryentity");
    // Collects the requiretype ids of the picked rows only.
    Set<Long> dataSourceSet = new HashSet<>(count);
    for (int i = 0; i < count; i++) {
      if ("A".equals(this.getModel().getValue("sourcetype", i))) {
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("requiretype", i);
        dataSourceSet.add(dataSource.getLong("id"));
      }
    }

    // Maps each collected data config id to its srcbill entity. entitySet is the set of source
    // entities a plan must cover. entityMap is cached so runMRP4Global can re-point each row's
    // requiretype.
    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
        "mrp_resource_dataconfig", "id id,billfieldtransfer.srcbill srcbill",
        new QFilter[] {new QFilter("id", "in", dataSourceSet)}, null);

    Set<String> entitySet = new HashSet<>(count);
    Map<Long, String> entityMap = new HashMap<>();
    dataSet.forEach(row -> {
      entitySet.add(row.getString("srcbill"));
      entityMap.put(row.getLong("id"), row.getString("srcbill"));
    });
    dataSet.close();

    // When there are no picked rows, nothing can be matched, and the else branch cancels the
    // operation.
    if (!dataSourceSet.isEmpty()) {
      // 转正时仅过滤出执行运算并且不是模拟的计划方案
      QFilter orgQF = BaseDataServiceHelper.getBaseDataFilter("mrp_planprogram",
          ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
      QFilter statusQF = new QFilter("status", "=", "C");
      QFilter enableQF = new QFilter("enable", "=", "1");
      QFilter dataSourceEnableQF = new QFilter("entryentity.entryismrpoperat", "=", Boolean.TRUE);
      QFilter dataSourceQF = new QFilter("entryentity.entrydemandsrc", "in", entitySet);
      QFilter issimulationQF = new QFilter("issimulation", "=", Boolean.FALSE);

      DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
          "mrp_planprogram", "id id,entryentity.entrydemandsrc entrydemandsrc",
          new QFilter[] {orgQF, statusQF, enableQF, dataSourceEnableQF, dataSourceQF, issimulationQF}, null);

      // Gathers the demand source entities of each plan's MRP-run entries, keyed by plan id. The
      // query returns one row per matching entry, so a plan can show up several times.
      Map<Long, Set<String>> map = new HashMap<>(8);
      queryDataSet.forEach(row -> {
        Set<String> set = map.computeIfAbsent(row.getLong("id"), k -> new HashSet<>());
        set.add(row.getString("entrydemandsrc"));
      });
      queryDataSet.close();

      // 过滤条件匹配
      List<Long> list = new ArrayList<>(map.size());
      // Keeps a plan only if it covers all of entitySet: adding entitySet into the plan's own set
      // leaves its size unchanged exactly when nothing new was added. For example, with entitySet
      // {a, b}, a plan returning {a, b} stays at 2 and is kept, while a plan returning only {a}
      // grows to 2 and is dropped.
      for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
        Set<String> set = entry.getValue();
        int length = set.size();
        set.addAll(entitySet);
        if (length == set.size()) {
          list.add(entry.getKey());
        }
      }
      // 不匹配进行提示,取消事件
      if (list.isEmpty()) {
        this.getView().showTipNotification(
            ResManager.loadKDString("不存在可用的相同需求数据源的计划方案。", "SimulationBillEditPlugin_11",
                "mmc-mrp-formplugin"));
        e.setCancel(true);
        return;
      }

      // 缓存相同需求数据源的计划方案,供选择计划时使用
      this.getPageCache().put("planid", SerializableUtils.toSerializedString(list));
      // 缓存实体标识,用于赋值需求范围
      this.getPageCache().put("entityid", SerializableUtils.toSerializedString(entityMap));
    } else {
      this.getView().showTipNotification(
          ResManager.loadKDString("模拟概要无来源为[选单]的数据。", "SimulationBillEditPlugin_13",
              "mmc-mrp-formplugin"));
      e.setCancel(true);
    }
  }

  /**
   * Does the follow-up work of each toolbar operation, keyed by operation: tree expand and
   * collapse, opening reports, refresh, starting a run, and the plan list for become. It only runs
   * for operations not cancelled in beforeDoOperation.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    String operateKey = e.getOperateKey();
    TreeEntryGrid tree = (TreeEntryGrid) this.getControl("treeentryentity");
    if ("open".equals(operateKey)) {
      // open and stow act on the first selected row only. updateView is needed so the tree change
      // reaches the client.
      int[] arr = tree.getSelectRows();
      if (arr.length == 0) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先选中一行模拟详情数据。",
                "SimulationBillEditPlugin_6", "mmc-mrp-formplugin"));
        return;
      }
      tree.expand(arr[0]);
      this.getView().updateView();
    } else if ("stow".equals(operateKey)) {
      int[] arr = tree.getSelectRows();
      if (arr.length == 0) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先选中一行模拟详情数据。",
                "SimulationBillEditPlugin_6", "mmc-mrp-formplugin"));
        return;
      }
      tree.collapse(arr[0]);
      this.getView().updateView();
    } else if ("getsupplybill".equals(operateKey)) {
      if (tree.getSelectRows().length == 0) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先选中一行模拟详情数据。",
                "SimulationBillEditPlugin_6", "mmc-mrp-formplugin"));
        return;
      }
      ReportShowParameter parameter = new ReportShowParameter();
      ReportQueryParam param = new ReportQueryParam();
      // The supply report is filtered by the material and run log of the first selected detail
      // row. Demand rows (d_isrequire true) are matched by their source bill number; other rows
      // are matched by bill id and entry id.
      int i = tree.getSelectRows()[0];
      DynamicObject material = (DynamicObject) this.getModel().getValue("d_material", i);
      DynamicObject runlog = (DynamicObject) this.getModel().getValue("runlog");
      param.getFilter().addFilterItem("material", material);
      param.getFilter().addFilterItem("materialname", material.getLocaleString("name").getLocaleValue());
      param.getFilter().addFilterItem("model", material.get("modelnum"));
      param.getFilter().addFilterItem("runlog", runlog);
      if ((boolean) this.getModel().getValue("d_isrequire", i)) {
        param.getFilter().addFilterItem("reqsourcebillno", this.getModel().getValue("d_reqsourcebillno", i));
      } else {
        param.getFilter().addFilterItem("billid", this.getModel().getValue("d_billid", i));
        param.getFilter().addFilterItem("billentryid", this.getModel().getValue("d_billentryid", i));
      }
      // Opens in a new main tab, so the bill form stays open.
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      parameter.setFormId("mrp_simulationsupply");
      parameter.setQueryParam(param);
      this.getView().showForm(parameter);
    } else if ("getrequire".equals(operateKey)) {
      // Opens the demand bill picker with the plan id ("" if none), the filter, source bill and
      // resource register cached by the last addNewEntry, and the current picked rows from
      // getDataPageCache. The entry buttons stay disabled until closedCallBack "addnew" enables
      // them again.
      Map<String, Object> map = new HashMap<>();
      DynamicObject plangram = (DynamicObject) this.getModel().getValue("plan");
      map.put("plangram", plangram != null ? plangram.getPkValue() : "");
      String filterString = this.getPageCache().get("filtergridap");
      String billId = this.getPageCache().get(DEMANDBILL);
      String resId = this.getPageCache().get(RESOURCE_REGISTER);
      map.put("filtergridap", filterString);
      map.put(DEMANDBILL, billId);
      map.put("entryentity", getDataPageCache());
      map.put(RESOURCE_REGISTER, resId);
      map.put("issimulation", Boolean.TRUE);
      ControlUtil.showForm("mrp_selectdemandbill", map, "addnew", this.getView(), this,
          ShowType.MainNewTabPage);
      this.getView().setEnable(false,
          new String[] {"getrequire", "newentry", "deleteentry"});
    } else if ("getdetail".equals(operateKey)) {
      EntryGrid entry = (EntryGrid) this.getControl("groupentryentity");
      if (entry.getSelectRows().length == 0) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先选中一行物料汇总数据。",
                "SimulationBillEditPlugin_7", "mmc-mrp-formplugin"));
        return;
      }
      ReportShowParameter parameter = new ReportShowParameter();
      ReportQueryParam param = new ReportQueryParam();
      DynamicObjectCollection col = new DynamicObjectCollection();
      // Each selected summary row adds its material, so the report covers several materials at
      // once.
      for (int i : entry.getSelectRows()) {
        col.add((DynamicObject) this.getModel().getValue("g_material", i));
      }
      param.getFilter().addFilterItem("materialfilter", col);
      DynamicObject runlog = (DynamicObject) this.getModel().getValue("runlog");
      param.getFilter().addFilterItem("runlogfilter", runlog);
      parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      parameter.setFormId("mrp_simulationrpt");
      parameter.setQueryParam(param);
      this.getView().showForm(parameter);
    } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
      // Refreshes only after a successful save or submit, so the form shows the stored state.
      if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
        this.getView().invokeOperation("refresh");
      }
    } else if ("execute".equals(operateKey)) {
      // The loading mask is removed in finally, so it also goes away when building the log or
      // starting the run throws.
      this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等",
          "SimulationBillEditPlugin_14", "mmc-mrp-formplugin")));
      try {
        DynamicObject plangram = (DynamicObject) this.getModel().getValue("plan");
        Date date = new Date();
        this.getModel().setValue("simulationdate", date);
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        int planoutlook = plan.getInt("planoutlook");
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.add(Calendar.DATE, planoutlook);
        this.getModel().setValue("enddate", instance.getTime());
        // The log built here has no number, so createNewLog does not save it. It only feeds the
        // org-scoped code rule, and the number it yields is cached in caculateLog_cache for
        // confirmCallBack.
        DynamicObject caculateLog = this.createNewLog(null, plangram.getLong("id"), false);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog,
            org.getPkValue().toString());
        this.getPageCache().put("caculateLog_cache", number);
        // A blank number means no code rule produced one, and the run is not started.
        if (StringUtils.isBlank(number)) {
          this.getView()
              .showTipNotification(ResManager.loadKDString("运算日志编码规则不存在。",
                  "SimulationBillEditPlugin_15", "mmc-mrp-formplugin"));
        } else {
          this.execGlobalPlan(number, plangram.getLong("id"), false);
        }
      } finally {
        this.getView().hideLoading();
      }

    } else if ("become".equals(operateKey)) {
      // The plan ids cached by becomeValidator limit the list. The choice comes back to
      // closedCallBack with action id "become".
      String cachedPlanIds = getPageCache().get("planid");
      List<Long> list = (List<Long>) SerializableUtils.fromSerializedString(cachedPlanIds, List.class);
      ListShowParameter showParam = ShowFormHelper.createShowListForm("mrp_planprogram", false);
      //设置应用id
      showParam.setAppId(this.getView().getFormShowParameter().getAppId());
      showParam.setCloseCallBack(new CloseCallBack(this, "become"));
      showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));
      this.getView().showForm(showParam);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    if ("plan".equals(name)) {
      // When a plan is chosen, enddate becomes simulationdate plus planoutlook days. When the
      // plan is cleared, enddate and every summary row are cleared, since the rows belong to the
      // old plan.
      if (this.getModel().getValue("plan") != null) {
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        int planoutlook = plan.getInt("planoutlook");
        // Uses the bill's current simulationdate, not the current time as the copy and execute
        // paths do.
        Date simulationdate = (Date) this.getModel().getValue("simulationdate");
        Calendar instance = Calendar.getInstance();
        instance.setTime(simulationdate);
        instance.add(Calendar.DATE, planoutlook);
        this.getModel().setValue("enddate", instance.getTime());
      } else {
        this.getModel().setValue("enddate", null);
        this.getModel().deleteEntryData("entryentity");
      }
    }

  }

  /**
   * Routes popup replies by action id. "runlog" refreshes after the log form closes. "addnew"
   * rewrites the picked rows and enables the buttons that getrequire disabled. "become" starts a
   * become run on the chosen plan. "mrp_require_bill_list" replaces one clicked row.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    String actionId = e.getActionId();
    if ("runlog".equals(actionId)) {
      this.getView().invokeOperation("refresh");
    } else if ("addnew".equals(actionId)) {
      addNewEntry(e);
      this.getView().setEnable(true,
          new String[] {"getrequire", "newentry", "deleteentry"});
    } else if ("become".equals(actionId)) {
      ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
      // A null return means no plan came back, and nothing runs.
      if (returnData == null) {
        return;
      }
      this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等",
          "SimulationBillEditPlugin_14", "mmc-mrp-formplugin")));
      try {
        // Only the first returned plan is used. This follows the same unsaved-log-for-a-number
        // steps as execute, but with isBecome true, so the saved log records the become mode.
        DynamicObject caculateLog = this.createNewLog(null,
            Long.valueOf(returnData.get(0).getPrimaryKeyValue().toString()), true);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog,
            org.getPkValue().toString());
        this.getPageCache().put("caculateLog_cache", number);
        if (StringUtils.isBlank(number)) {
          this.getView()
              .showTipNotification(ResManager.loadKDString("运算日志编码规则不存在。",
                  "SimulationBillEditPlugin_15", "mmc-mrp-formplugin"));
        } else {
          this.execGlobalPlan(number, Long.valueOf(returnData.get(0).getPrimaryKeyValue().toString()), true);
        }
      } finally {
        this.getView().hideLoading();
      }
    } else if (StringUtils.equalsIgnoreCase(e.getActionId(), "mrp_require_bill_list")) {
      closedCallBackByAddSelectRequireBill(e);
    }
  }

  /**
   * Replaces the clicked summary row with the demand lines chosen in the bill list. The reply map
   * carries "entryentity" (a JSON list of line maps) and "row" (the clicked row index); if either
   * is blank, nothing changes.
   */
  private void closedCallBackByAddSelectRequireBill(ClosedCallBackEvent event) {
    Object data = event.getReturnData();
    if (data instanceof Map) {
      Map<String, String> returnmap = (Map) data;
      String str = returnmap.get("entryentity");
      String returnRow = returnmap.get("row");
      if (StringUtils.isNotBlank(str) && StringUtils.isNotBlank(returnRow)) {
        List<Map<String, Object>> lists =
            SerializationUtils.fromJsonStringToList(str, Map.class);
        // Customer, operator and stock org come from sm_salorder entries matched by billentryid.
        // Lines without a matching entry fall back to 0 for all three.
        Set<Object> idSet = new HashSet<>();
        lists.forEach(map -> idSet.add(map.get("billentryid")));
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "sm_salorder",
            "billentry.id entryid,customer,operator operator,billentry.e_stockorg e_stockorg",
            new QFilter[] {new QFilter("billentry.id", "in", idSet)}, null);

        Map<Object, Object[]> extraMap = new HashMap<>();
        queryDataSet.forEach(datarow -> {
          Long entryid = datarow.getLong("entryid");
          Object[] arr = extraMap.computeIfAbsent(entryid, k -> new Object[3]);
          arr[0] = datarow.getLong("customer");
          arr[1] = datarow.getLong("operator");
          arr[2] = datarow.getLong("e_stockorg");
        });
        queryDataSet.close();
        // New rows are numbered from the deleted row's 1-based seq. For example, replacing row
        // index 2 gives the added lines seq 3, 4 and so on.
        int seq = Integer.parseInt(returnRow) + 1;
        getModel().deleteEntryRow("entryentity", Integer.parseInt(returnRow));//删除绑定的传入行行号
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // createEntryVS has already called beginInit, so the endInit below must follow
        // batchCreateNewEntryRow. updateView then pushes the new rows to the grid.
        TableValueSetter vs = createEntryVS(model);
        for (Map<String, Object> map : lists) {
          // demanddate comes as epoch milliseconds. A missing or non-positive value leaves
          // requiredate empty.
          Long time = MRPUtil.convert(map.get("demanddate"), 0L);
          Date date = time != null && time > 0 ? new Date(time) : null;
          Object object = map.get("billentryid");
          Object customer = extraMap.get(object) != null ? extraMap.get(object)[0] : 0L;
          Object operator = extraMap.get(object) != null ? extraMap.get(object)[1] : 0L;
          Object e_stockorg = extraMap.get(object) != null ? extraMap.get(object)[2] : 0L;
          Long planScope = MRPUtil.convert(map.get("planscope"), 0L);
          Long warehouse = MRPUtil.convert(map.get("warehouse"), 0L);
          planScope = PlanScopeUnit.getPlanScope(planScope, MRPUtil.convert(map.get("requireorg"), 0L),
              warehouse, MRPUtil.convert(map.get("entrymaterial"), 0L));
          // Values must follow the field order of createEntryVS. Sourcetype "A" marks rows taken
          // from bills, which become and getDataPageCache treat differently from "B" rows.
          vs.addRow(new Object[] {seq++, "A", map.get("requireorg"), map.get("entrybilltype"),
              map.get("billtype"), operator, customer, map.get("entrybillno"), map.get("entryseq"),
              map.get("entrymaterial"), map.get("entryunit"), map.get("demandqty"), date,
              map.get("configuredcode"), map.get("tracknumber"), map.get("auxpty"), e_stockorg,
              map.get("billid"), map.get("billentryid"), map.get("billentrykey")
          });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
      }
    }
  }

  /**
   * Builds the column list for batch row creation, in the order both addRow arrays use. It also
   * calls beginInit on the model, so the caller must make the matching endInit call.
   */
  private TableValueSetter createEntryVS(AbstractFormDataModel model) {
    model.beginInit();
    TableValueSetter vs = new TableValueSetter(new String[] {});
    vs.addField("seq", new Object[0]);
    vs.addField("sourcetype", new Object[0]);
    vs.addField("requireorg", new Object[0]);
    vs.addField("requiretype", new Object[0]);
    vs.addField("billtype", new Object[0]);
    vs.addField("operator", new Object[0]);
    vs.addField("customer", new Object[0]);
    vs.addField("billnumber", new Object[0]);
    vs.addField("rowno", new Object[0]);
    vs.addField("material", new Object[0]);
    vs.addField("unit", new Object[0]);
    vs.addField("qty", new Object[0]);
    vs.addField("requiredate", new Object[0]);
    vs.addField("configuredcode", new Object[0]);
    vs.addField("tracknumber", new Object[0]);
    vs.addField("auxpty", new Object[0]);
    vs.addField("stockorg", new Object[0]);
    vs.addField("billid", new Object[0]);
    vs.addField("billentryid", new Object[0]);
    vs.addField("billentrykey", new Object[0]);
    return vs;
  }

  /**
   * 增加新增需求单行回写
   */
  private void addNewEntry(ClosedCallBackEvent event) {
    Object data = event.getReturnData();
    if (data instanceof Map) {
      int entryRowCount = getModel().getEntryRowCount("entryentity");
      List<Integer> rowList = new ArrayList<>();
      // Indexes are collected before any deletion, and deleteEntryRows removes them in one call so
      // they all still point at the right rows.
      for (int i = 0; i < entryRowCount; i++) {
        if ("A".equals(this.getModel().getValue("sourcetype", i))) {
          rowList.add(i);
        }
      }
      Map<String, String> map = (Map) data;
      // The cache is updated even when no rows came back.
      getPageCache().put("filtergridap", map.get("filtergridap"));
      getPageCache().put("demandbill", map.get("demandbill"));
      getPageCache().put("resourceregister", map.get("resourceregister"));
      String str = map.get("entryentity");
      // A blank list leaves the existing "A" rows in place.
      if (StringUtils.isNotBlank(str)) {
        // 清除之前回写数据
        if (!rowList.isEmpty()) {
          this.getModel().deleteEntryRows("entryentity", rowList.stream().mapToInt(Integer::intValue).toArray());
        }
        List<Map<String, Object>> lists =
            SerializationUtils.fromJsonStringToList(str, Map.class);
        createEntry(lists);
      }
    }
  }

  /**
   * Adds the returned picker lines as "A" rows, with customer, operator and stock org looked up
   * from sm_salorder. A null or empty list returns before createEntryVS, so no beginInit is left
   * without its endInit.
   */
  private void createEntry(List<Map<String, Object>> lists) {
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    if (lists == null || lists.isEmpty()) {
      return;
    }
    // New rows get seq values starting after the current row count, so they follow the manual rows
    // that were kept.
    int seq = this.getModel().getEntryRowCount("entryentity") + 1;
    TableValueSetter vs = createEntryVS(model);
    Set<Object> idSet = new HashSet<>();
    lists.forEach(map -> idSet.add(map.get("billentryid")));
    DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
        "sm_salorder",
        "billentry.id entryid,customer,operator operator,billentry.e_stockorg e_stockorg",
        new QFilter[] {new QFilter("billentry.id", "in", idSet)}, null);

    Map<Object, Object[]> map = new HashMap<>();
    queryDataSet.forEach(row -> {
      Long entryid = row.getLong("entryid");
      Object[] arr = map.computeIfAbsent(entryid, k -> new Object[3]);
      arr[0] = row.getLong("customer");
      arr[1] = row.getLong("operator");
      arr[2] = row.getLong("e_stockorg");
    });
    queryDataSet.close();

    for (Map<String, Object> map1 : lists) {
      // Uses the same date and default handling as closedCallBackByAddSelectRequireBill. A line
      // whose billentryid matches no sales order entry gets 0 for customer, operator and stock
      // org.
      Long time = MRPUtil.convert(map1.get("demanddate"), 0L);
      Date date = time != null && time > 0 ? new Date(time) : null;
      Object object = map1.get("billentryid");
      Object customer = map.get(object) != null ? map.get(object)[0] : 0L;
      Object operator = map.get(object) != null ? map.get(object)[1] : 0L;
      Object e_stockorg = map.get(object) != null ? map.get(object)[2] : 0L;
      vs.addRow(new Object[] {seq++, "A", map1.get("requireorg"), map1.get("entrybilltype"),
          map1.get("billtype"), operator, customer, map1.get("entrybillno"), map1.get("entryseq"),
          map1.get("entrymaterial"), map1.get("entryunit"), map1.get("demandqty"), date,
          map1.get("configuredcode"), map1.get("tracknumber"), map1.get("auxpty"), e_stockorg,
          map1.get("billid"), map1.get("billentryid"), map1.get("billentrykey")
      });
    }
    model.batchCreateNewEntryRow("entryentity", vs);
    model.endInit();
    this.getView().updateView("entryentity");
    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
        "SimulationBillEditPlugin_16", "mmc-mrp-formplugin"));
  }

  /**
   * Continues a run the user confirmed after the calendar warning from confirmCaculateLog. Both
   * branches read the run number cached before the dialog. The exec branch takes the plan
   * currently on the form; the become branch takes the plan id cached under becomeplanid. Choosing
   * No does nothing.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    if (e.getResult() == MessageBoxResult.Yes && "confirm_exec".equals(e.getCallBackId())) {
      String number = this.getPageCache().get("caculateLog_cache");
      DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
      runMRP4Global(number, plan.getLong("id"), false);
    } else if (e.getResult() == MessageBoxResult.Yes && "confirm_become".equals(e.getCallBackId())) {
      String number = this.getPageCache().get("caculateLog_cache");
      Long planId = Long.valueOf((this.getPageCache().get("becomeplanid")));
      runMRP4Global(number, planId, true);
    }
  }

  /**
   * Cancels execute when a precondition fails, checked in this order: a plan is set, the bill is
   * not closed (closestatus "A"), simulationstatus is neither "C" (already become) nor "D"
   * (expired), and no MRP run of the plan is in progress. Only the first failing check is
   * reported.
   */
  private void beforeCalculate(BeforeDoOperationEventArgs e) {
    DynamicObject plangram = (DynamicObject) this.getModel().getValue("plan");
    if (plangram == null) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("请先填写模拟方案。",
              "SimulationBillEditPlugin_0", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }
    if ("A".equals(this.getModel().getValue("closestatus"))) {
      this.getView().showTipNotification(ResManager.loadKDString("单据已关闭，不允许模拟计算。",
          "SimulationBillEditPlugin_2", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }
    if ("C".equals(this.getModel().getValue("simulationstatus"))) {
      this.getView().showTipNotification(ResManager.loadKDString("已转正数据不允许再次进行模拟计算。",
          "SimulationBillEditPlugin_3", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }
    if ("D".equals(this.getModel().getValue("simulationstatus"))) {
      this.getView().showTipNotification(ResManager.loadKDString("已过期数据不允许进行模拟计算。",
          "SimulationBillEditPlugin_4", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }
    Long planId = DynamicObjDataUtil.getDynamicObjectPK(plangram);
    if (GlobalPlanHelper.isExistMRPRunning(planId)) {
      this.getView().showErrorNotification(
          ResManager.loadKDString("该模拟方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
              "SimulationBillEditPlugin_5", "mmc-mrp-formplugin"));
      e.setCancel(true);
      return;
    }
  }

  /**
   * Builds a calculation log for the plan; plan id 0 gives a bare log object. Otherwise the log
   * gets the org, plan type, plan number and name, the plan flags, the bill's simulationdate, its
   * run options, the plan's tags and the bill's dataversion. It is saved, and its cache cleared,
   * only when number is non-null. Callers pass null to get an unsaved object for the code rule,
   * and pass the number for the log the run uses.
   */
  private DynamicObject createNewLog(String number, Long planId,
      boolean isBecome) {
    DynamicObject caculateLog = ORM.create()
        .newDynamicObject("mrp_caculate_log");
    if (planId.equals(0L)) {
      return caculateLog;
    }
    DynamicObject plangram = BusinessDataServiceHelper.loadSingle(planId,
        "mrp_planprogram");
    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    String plantype = PlanModel.getPlanType(plangram);
    // A fresh id is generated on each call, so the unsaved log and the saved one have different
    // ids.
    Long id = ORM.create().genLongId("mrp_caculate_log");
    caculateLog.set("id", id);
    caculateLog.set("number", number);
    caculateLog.set("createorg", org);
    caculateLog.set("enable", "1");
    caculateLog.set("status", "C");
    caculateLog.set("useorg", org);
    caculateLog.set("runtype", "A");
    caculateLog.set("plantype", plantype);
    caculateLog.set("clearstatus", 'A');
    caculateLog.set("plangram", plangram.getLong("id"));
    caculateLog.set("programnumber", plangram.getString("number"));
    caculateLog.set("programname", plangram.getString("name"));
    caculateLog.set("plangramentity", "mrp_planprogram");
    caculateLog.set("plandate", this.getModel().getValue("simulationdate"));
    caculateLog.set("iscommon", plangram.get("iscommon"));
    caculateLog.set("iscustomize", plangram.get("iscustomize"));
    caculateLog.set("isselection", plangram.get("isselection"));
    caculateLog.set("isnotsetup", plangram.get("isnotsetup"));
    caculateLog.set("creator", RequestContext.get().getCurrUserId());
    // Become runs are recorded with the localized become text and key mrp_selectbillplan;
    // simulation runs use the form name and key mrp_simulation.
    caculateLog.set("operatmode", isBecome ? ResManager.loadKDString("模拟转正", "SimulationBillEditPlugin_12",
        "mmc-mrp-formplugin") : this.getView().getFormShowParameter().getFormName());
    caculateLog.set("operatmodekey",
        isBecome ? "mrp_selectbillplan" : "mrp_simulation");
    caculateLog.set("calculatestatus", "D");
    caculateLog.set("startdate", new Date());
    caculateLog.set("ctrlstrategy", "7");
    // 模拟方案中的运算参数
    caculateLog.set("isllc", this.getModel().getValue("isllc"));
    caculateLog.set("isbomcheck", this.getModel().getValue("isbomcheck"));
    caculateLog.set("isallowdateinpast", this.getModel().getValue("isallowdateinpast"));
    // 计算日志的标签取方案上的标签
    DynamicObject plan = BusinessDataServiceHelper.loadSingle(plangram.getLong("id"), "mrp_planprogram", "plantags");
    DynamicObjectCollection plantags = plan.getDynamicObjectCollection("plantags");

    // The collection is cleared before copying, so the log holds only the plan's tags.
    DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
    calctags.clear();
    for (DynamicObject tag : plantags) {
      DynamicObject cal = calctags.addNew();
      cal.set("fbasedataid", tag.get("fbasedataid"));
    }
    if (this.getModel().getValue("dataversion") != null) {
      DynamicObject dataVersion = (DynamicObject) this.getModel()
          .getValue("dataversion");
      caculateLog.set("dataversion", dataVersion.getLong("id"));
    }
    if (number != null) {
      ORM.create().save(caculateLog);
      BaseDataServiceHelper.clearCache(caculateLog);
    }
    return caculateLog;
  }

  /**
   * Checks whether the bill's enddate lies beyond the planning calendar of any demand org of the
   * plan; orgs with an empty calendar are skipped. If any org is past its calendar, the org names
   * are joined with a full-width comma and the user must confirm; otherwise the run starts at
   * once. For example, an enddate after org X's last calendar day but within org Y's gives a
   * prompt naming X only.
   */
  private void execGlobalPlan(String number, Long planId, boolean isBecome) {
    DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId,
        "mrp_planprogram");
    DynamicObjectCollection orgcoll = plan.getDynamicObjectCollection("orgentryentity");
    Iterator<DynamicObject> its = orgcoll.iterator();
    StringBuilder calOrgName = new StringBuilder();
    while (its.hasNext()) {
      DynamicObject dyn = its.next();
      if (dyn.getDynamicObject("entrydemandorg") != null) {
        DynamicObject org = dyn.getDynamicObject("entrydemandorg");
        String orgid = org.getString("id");
        String name = org.getString("name");
        OrgBasedCalendarModel cUtil = new OrgBasedCalendarModel(orgid);
        if (!cUtil.isEmpty()) {
          Calendar calendar = Calendar.getInstance();
          // Reads enddate from the model. execute has just set it, while for become it is the
          // value already on the bill.
          calendar.setTime((Date) this.getModel().getValue("enddate"));
          if (calendar.getTime().after(cUtil.getMaxDate().getDate().getTime())) {
            if (calOrgName.length() > 0) {
              calOrgName.append('，');
            }
            calOrgName.append(name);
          }
        }
      }
    }
    if (calOrgName.length() > 0) {
      confirmCaculateLog(calOrgName, planId, isBecome);
    } else {
      runMRP4Global(number, planId, isBecome);
    }
  }

  /**
   * Runs the MRP engine for the bill. It saves a numbered log and adjusts each summary row's
   * requiretype, dropping "B" rows for become. It then groups the rows by requiretype id into
   * arrays of [billid, billentryid, billentrykey, promise time], collects the material ids, and
   * hands both to MRPRunner4SPlan with the bill id as a custom parameter before opening the log
   * form.
   */
  private void runMRP4Global(String number, Long planId, boolean isBecome) {
    DynamicObject caculateLog = this.createNewLog(number, planId, isBecome);
    DynamicObject dataEntity = this.getModel().getDataEntity(true);

    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
    // 非模拟转正计算
    if (!isBecome) {
      // 模拟概要新增分录的需求类型更改为资源登记号
      QFilter qf = new QFilter("id", "=", planId);
      // The plan is matched only through a resource register whose source bill is mrp_simulation.
      // The bill is saved after the loop so the stored "B" rows carry that register, or 0 when the
      // plan has none.
      qf.and(new QFilter("entryentity.resourceregister.billfieldtransfer.srcbill", "=", "mrp_simulation"));
      DynamicObject queryOne = QueryServiceHelper.queryOne("mrp_planprogram", "id,entryentity.resourceregister resourceregister", new QFilter[] {qf});
      // The first query only finds the register id; loading it again gives the full data config
      // object to store in requiretype.
      if (queryOne != null) {
        queryOne = BusinessDataServiceHelper.loadSingle(Long.valueOf(queryOne.getLong("resourceregister")), "mrp_resource_dataconfig");
      }
      for (DynamicObject entry : entrys) {
        if ("B".equals(entry.getString("sourcetype"))) {
          entry.set("requiretype", queryOne == null ? 0L : queryOne);
        }
      }
      // 更新数据
      SaveServiceHelper.update(dataEntity);
    } else {
      // For become, each "A" row's requiretype is swapped for the chosen plan's resource register
      // of the same demand source. This goes through two maps: the cached entityMap from
      // becomeValidator (requiretype id to source entity), then planMap (source entity to
      // register).
      String entityid = this.getPageCache().get("entityid");
      Map<Long, String> map = (Map<Long, String>) SerializableUtils.fromSerializedString(entityid, Map.class);

      // 仅取执行运算的资源登记号
      Map<String, DynamicObject> planMap = new HashMap<>(map.size());
      DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(planId, "mrp_planprogram", "id,entryentity.resourceregister,entryentity.entrydemandsrc,entryentity.entryismrpoperat");
      loadSingle.getDynamicObjectCollection("entryentity").forEach(entry -> {
        // Entries not marked for MRP run are left out, so a source reached only through such an
        // entry maps to null.
        if (entry.getBoolean("entryismrpoperat")) {
          planMap.put(entry.getString("entrydemandsrc.id"), entry.getDynamicObject("resourceregister"));
        }
      });
      Iterator<DynamicObject> iterator = entrys.iterator();
      while (iterator.hasNext()) {
        DynamicObject entry = iterator.next();
        if ("B".equals(entry.getString("sourcetype"))) {
          // 模拟概要新增分录直接忽略
          iterator.remove();
          continue;
        }
        Long pkValue = (Long) entry.getDynamicObject("requiretype").getPkValue();
        String entity = map.get(pkValue);
        entry.set("requiretype", planMap.get(entity));
      }
    }

    Set<String> mIds = new HashSet<>(16);
    Map<Long, List<Object[]>> map = new HashMap<>(8);
    for (DynamicObject entry : entrys) {
      DynamicObject entrybilltype = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "requiretype");
      // Rows without a requiretype are grouped under 0, and promise time stays 0 unless this is a
      // become run with a promisedate. For example, two rows of type 7 and one with no type give
      // {7: two arrays, 0: one array}.
      Long typeId = entrybilltype == null ? 0L : entrybilltype.getLong("id");
      List<Object[]> list = map.computeIfAbsent(typeId, k -> new ArrayList<>(16));
      Object[] values = new Object[4];
      values[0] = entry.getLong("billid");
      values[1] = entry.getLong("billentryid");
      values[2] = DynamicObjDataUtil
          .getDynamicObjectStringData(entry, "billentrykey");
      Long time = 0L;
      if (isBecome && entry.getDate("promisedate") != null) {
        time = entry.getDate("promisedate").getTime();
      }
      values[3] = time;
      list.add(values);
      DynamicObject material = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "material");
      if (material != null) {
        mIds.add(material.getString("id"));
      }
    }
    // The environment is built from the saved log, whose id is the one showLogForm opens
    // afterwards.
    IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(caculateLog);
    env.putCustomParams("simulationbillid", dataEntity.getPkValue().toString());
    MRPRunner4SPlan runner = new MRPRunner4SPlan(map, mIds);
    runner.run(env);
    this.showLogForm(caculateLog.getLong("id"));
  }

  /**
   * Opens the run log for editing in a new tab. Closing it comes back to closedCallBack as
   * "runlog", which refreshes this bill.
   */
  private void showLogForm(long id) {
    BillShowParameter formShowParameter = new BillShowParameter();
    formShowParameter.setFormId("mrp_caculate_log");
    formShowParameter.setStatus(OperationStatus.EDIT);
    formShowParameter.setPkId(id);
    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    formShowParameter.setCustomParam("id", id);
    formShowParameter.setCloseCallBack(new CloseCallBack(this, "runlog"));
    this.getView().showForm(formShowParameter);
  }

  /**
   * Stores what confirmCallBack needs to resume. The callback id tells which path to resume. For
   * become, the plan id is cached because the form's plan field holds the simulation plan, not the
   * plan chosen from the list. The message says enddate is cut to the calendar's last date if the
   * user goes on.
   */
  private void confirmCaculateLog(StringBuilder calOrgName, Long planId,
      boolean isBecome) {
    ConfirmCallBackListener confirmCallBack;
    if (isBecome) {
      getPageCache().put("becomeplanid", planId.toString());
      confirmCallBack = new ConfirmCallBackListener("confirm_become", this);
    } else {
      confirmCallBack = new ConfirmCallBackListener("confirm_exec", this);
    }
    StringBuilder str = new StringBuilder();
    if (calOrgName.length() > 0) {
      str.append(String.format(
          ResManager.loadKDString(
              "组织“%s”存在计算结束日期大于计划日历最大日期，是否继续进行运算？如选择是，则计算结束日期取计划日历的最大日期。",
              "SimulationBillEditPlugin_17", "mmc-mrp-formplugin"),
          calOrgName.toString()));
    }
    confirmCallBack.setView(this.getView());
    this.getView().showConfirm(str.toString(), MessageBoxOptions.YesNo, confirmCallBack);
  }

  /**
   * Narrows F7 lookups by field. org is limited to the orgs of the plan view, requireorg to the
   * plan's orgs, configuredcode to the row's material, and requiretype to the plan's MRP-run
   * resource registers. plan cannot be changed while summary rows exist. The filters are added to
   * the list's existing filter list.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    Control con = (Control) evt.getSource();
    String key = con.getKey();
    List<QFilter> qfilters = new ArrayList<>(1);
    ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
    if ("org".equals(key)) {
      Set<Long> orgIDSet = PlanViewOrgHelper.getOrgIdsByPlanView();
      QFilter idFilter = new QFilter("id", "in", orgIDSet);
      qfilters.add(idFilter);
    } else if ("requireorg".equals(key)) {
      if (this.getModel().getValue("plan") == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先填写模拟方案。",
                "SimulationBillEditPlugin_0", "mmc-mrp-formplugin"));
        evt.setCancel(true);
        return;
      }
      Set<Long> orgIDSet = new HashSet<>(8);
      if (this.getModel().getValue("plan") != null) {
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        plan = BusinessDataServiceHelper.loadSingle(plan.getPkValue(),
            "mrp_planprogram",
            "id,mul,orgrangid,orgrangid_tag,orgentryentity.entrydemandorg");
        // When mul is set, the plan's org range comes from the serialized id list in
        // orgrangid_tag; otherwise it comes from the demand orgs of its org entries.
        if (plan.getDynamicObject("mul") != null) {
          String orgRangeIds = plan.getString("orgrangid_tag");
          List<Long> orgIds = (List<Long>) SerializableUtils
              .fromSerializedString(orgRangeIds, List.class);
          orgIDSet.addAll(orgIds);
        } else {
          for (DynamicObject entry : plan.getDynamicObjectCollection("orgentryentity")) {
            orgIDSet.add(entry.getLong("entrydemandorg.id"));
          }
        }
      }
      QFilter idFilter = new QFilter("id", "in", orgIDSet);
      qfilters.add(idFilter);
    } else if ("configuredcode".equals(key)) {
      int row = evt.getRow();
      DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
      if (material == null) {
        this.getView()
            .showTipNotification(String.format(
                ResManager.loadKDString("请先填写模拟概要第[%s]行物料编码。", "SimulationBillEditPlugin_1",
                    "mmc-mrp-formplugin"),
                row + 1));
        evt.setCancel(true);
        return;
      }
      QFilter idFilter = new QFilter("material", "=", material.getPkValue());
      qfilters.add(idFilter);
    } else if ("plan".equals(key) && this.getModel().getEntryRowCount("entryentity") != 0) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("请先清空模拟概要分录数据。",
              "SimulationBillEditPlugin_8", "mmc-mrp-formplugin"));
      evt.setCancel(true);
      return;
    }

    // Also caches, for each plan entry that has both a resource register and a demand source,
    // register id to source bill id in the page cache, whether or not the entry is marked for MRP
    // run.
    if ("requiretype".equals(key)) {
      DynamicObject planprogram = DynamicObjDataUtil
          .getDataModelDynamicObjectData(this.getModel(), "plan");
      List<Long> ids = new ArrayList<>(8);
      if (planprogram == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先填写模拟方案。",
                "SimulationBillEditPlugin_0", "mmc-mrp-formplugin"));
        evt.setCancel(true);
        return;
      }
      DynamicObjectCollection entrys = planprogram
          .getDynamicObjectCollection("entryentity");
      for (DynamicObject entry : entrys) {
        DynamicObject entrydres = DynamicObjDataUtil
            .getDynamicObjectDynamicObjectData(entry, "resourceregister");
        DynamicObject entrydemandbill = DynamicObjDataUtil
            .getDynamicObjectDynamicObjectData(entry, "entrydemandsrc");
        boolean ismrp = DynamicObjDataUtil
            .getDynamicObjectBooleanData(entry, "entryismrpoperat");
        // Only registers of entries marked for MRP run are offered in the lookup.
        if (ismrp && entrydres != null) {
          ids.add(Long.valueOf(entrydres.getPkValue().toString()));
        }
        if (entrydres != null && entrydemandbill != null) {
          this.getPageCache().put(entrydres.getPkValue().toString(),
              entrydemandbill.getPkValue().toString());
        }
      }
      QFilter idFilter = new QFilter("id", "in", ids);
      qfilters.add(idFilter);
    }

    // When no branch added a filter, the list opens unfiltered.
    if (!qfilters.isEmpty()) {
      listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
    }
  }

  /**
   * Serializes the non-"B" rows for the demand bill picker as a JSON list, using the same keys
   * that createEntry reads back; for example, material goes out as entrymaterial and comes back
   * into the material column. Empty references become 0, and requiredate becomes epoch
   * milliseconds or null, matching the date handling in createEntry.
   */
  private String getDataPageCache() {
    DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
    List<Map<String, Object>> lists = new ArrayList<>();
    for (DynamicObject entry : entrys) {
      if ("B".equals(entry.getString("sourcetype"))) {
        continue;
      }
      Map<String, Object> map = new HashMap<>();
      DynamicObject entrymaterial = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "material");
      DynamicObject entryunit = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "unit");
      DynamicObject entrybilltype = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "requiretype");
      DynamicObject billtype = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "billtype");
      DynamicObject requireorg = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "requireorg");
      DynamicObject configuredcode = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "configuredcode");
      DynamicObject tracknumber = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "tracknumber");
      DynamicObject auxpty = DynamicObjDataUtil
          .getDynamicObjectDynamicObjectData(entry, "auxpty");
      map.put("entrybillno", entry.get("billnumber"));
      map.put("entrymaterial", entrymaterial == null ? 0L : entrymaterial.getPkValue());
      map.put("entryunit", entryunit == null ? 0L : entryunit.getPkValue());
      map.put("entrybilltype", entrybilltype == null ? 0L : entrybilltype.getPkValue());
      map.put("demandqty", entry.get("qty"));
      map.put("demanddate",
          entry.getDate("requiredate") == null ? null : entry.getDate("requiredate").getTime());
      map.put("billentryid", entry.get("billentryid"));
      map.put("billid", entry.get("billid"));
      map.put("entryseq", entry.get("rowno"));
      map.put("billentrykey", entry.get("billentrykey"));
      map.put("billtype", billtype == null ? 0L : billtype.getPkValue());
      map.put("requireorg", requireorg == null ? 0L : requireorg.getPkValue());
      map.put("configuredcode", configuredcode == null ? 0L : configuredcode.getPkValue());
      map.put("tracknumber", tracknumber == null ? 0L : tracknumber.getPkValue());
      map.put("auxpty", auxpty == null ? 0L : auxpty.getPkValue());
      lists.add(map);
    }
    return SerializationUtils.toJsonString(lists);
  }
}
