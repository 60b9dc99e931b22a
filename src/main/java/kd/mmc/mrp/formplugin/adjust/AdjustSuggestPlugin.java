/*
 * Runs a report form of adjustment suggestions for one planning run (planno). It defaults the run
 * to the latest calculation log and fills a paged entry grid through AdjustEntryGridHelper. Edits
 * to the adjusted date or the reason are saved to storage one row at a time. isHistoryDatas
 * decides whether the run is history, which blocks edits, import and release and sets whether
 * those controls are enabled. Release takes strict data mutex locks, reports rows held by other
 * users, may ask to go on with the locked subset through the page cache, calls the releaseData
 * service and then frees its locks.
 */
package kd.mmc.mrp.formplugin.adjust;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mrp.business.helper.AdjustEntryGridHelper;
import kd.mmc.mrp.business.helper.AdjustSuggestHelper;
import kd.mmc.mrp.business.helper.PlanOperatorGroupHelper;

/**
 * mrp_adjustsuggest
 * 调整建议
 *
 */
public class AdjustSuggestPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(AdjustSuggestPlugin.class);
    /**
     * ADJUSTSUGGESTIDSTR is the page-cache key that carries the JSON list of ids this form has
     * locked, from releaseDatas to confirmCallBack and back into getIdSet. RELEASECONFIRMCALLBACK
     * is the id that connects the release confirm box to its callback. EDIT is the operation key
     * used both when locks are taken and when they are released.
     */
    private static final String ID = "id", EDIT = "EDIT", ADJUSTSUGGESTIDSTR = "AdjustSuggestIdStr", RELEASECONFIRMCALLBACK = "releaseConfirmCallBack";

    @Override
    public void registerListener(EventObject e) {
        // Both base data fields share beforeF7Select, which tells them apart by property name.
        super.registerListener(e);
        BasedataEdit planNum = this.getControl("planno");
        planNum.addBeforeF7SelectListener(this);

        BasedataEdit schduler = this.getControl("schdulers");
        schduler.addBeforeF7SelectListener(this);

        // The four keys are paging buttons, and click handles them.
        this.addClickListeners("head", "front", "back", "atlast");

        EntryGrid grid = this.getControl("entryentitys");
        // Hyperlink clicks in the grid reach hyperLinkClick; only the billno column is acted on
        // there.
        grid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts on the latest calculation log as its run number.
        long currentId = AdjustSuggestHelper.getLastCaculateLog();
        this.getModel().setValue("planno", currentId);
        RequestContext request = RequestContext.get();
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        // If the current user fails this permission check for the form id passed in as a custom
        // parameter, the grid stays disabled. beforeQuery repeats the check because isHistoryDatas
        // can enable the grid again.
        if (!PermissionServiceHelper.checkPermission(request.getCurrUserId(), "mrp", formId, "4715a0df000000ac")) {
            this.getView().setEnable(false, "entryentitys");
        }
        // The grid and its paging panel stay hidden until the first query, and beforeQuery shows
        // them.
        this.getView().setVisible(false, "entryentitys", "entryoperatepanel");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // This is called only for its side effect of enabling or disabling import, release and the
        // grid. The query itself is never refused.
        this.isHistoryDatas();
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The grid is filled here by the helper rather than by the report data source, and then
        // the permission check disables it again if needed.
        AdjustEntryGridHelper.fillDatas(this.getView(), (AbstractFormDataModel) this.getModel());

        RequestContext request = RequestContext.get();
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        if (!PermissionServiceHelper.checkPermission(request.getCurrUserId(), "mrp", formId, "4715a0df000000ac")) {
            this.getView().setEnable(false, "entryentitys");
        }
        this.getView().setVisible(true, "entryentitys", "entryoperatepanel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("release".equals(operateKey)) {
            // 释放
            if (this.isHistoryDatas()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前计划运算号已经成为历史数据，不允许进行释放。", "AdjustSuggestPlugin_10", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
            this.releaseDatas();
        } else if ("export".equals(operateKey)) {
            // 导出
            this.doExportData();
        } else if ("import".equals(operateKey)) {
            // 导入
            if (this.isHistoryDatas()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前计划运算号已经成为历史数据，不允许进行导入。", "AdjustSuggestPlugin_9", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
            this.doImportData();
        } else if ("import_model".equals(operateKey)) {
            // 导入模板
            this.getPageCache().put("model", "true");
            this.doExportData();
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("planno".equals(name)) {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // The run-number list ignores approval status, use status and org isolation. It shows
            // every run whose clearstatus is not 'B' and whose operation mode is not
            // mrp_simulation.
            parameter.setShowApproved(false);
            parameter.setShowUsed(false);
            parameter.setUseOrgId(0L);
            parameter.setIsolationOrg(false);
            QFilter filter = new QFilter("clearstatus", "!=", Character.valueOf('B'));
            parameter.getListFilterParameter().getQFilters().add(filter);
            parameter.getListFilterParameter().getQFilters().add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
        } else if ("schdulers".equals(name)) {
            // The scheduler picker is limited to the user ids returned for the plan operator
            // groups.
            Set<Long> set = PlanOperatorGroupHelper.getOperatorUserByGroup();
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", set);
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // Each change in the set is handled in turn. A history check that fails returns from the
        // whole method, so any later changes in the same set are skipped.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int rowIndex = changeData.getRowIndex();
            if ("adjustdate".equals(key)) {
                if (this.isHistoryDatas()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前计划运算号已经成为历史数据，本次修改不会保存。", "AdjustSuggestPlugin_8", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }

                Date adjustDate = null;
                if (getModel().getValue("adjustdate", rowIndex) != null) {
                    // Both dates are cut down to yyyy-MM-dd, so the checks below compare days and
                    // ignore the time of day.
                    adjustDate = AdjustSuggestHelper.getFormDate((Date) this.getModel().getValue("adjustdate", rowIndex), "yyyy-MM-dd");
                }
                Date orinDate = null;
                if (getModel().getValue("origindate", rowIndex) != null) {
                    orinDate = AdjustSuggestHelper.getFormDate((Date) this.getModel().getValue("origindate", rowIndex), "yyyy-MM-dd");
                }
                Date current = AdjustSuggestHelper.getFormDate(new Date(), "yyyy-MM-dd");

                // For example, if today is day 10, an adjusted date of day 9 is cleared and
                // refused. An adjusted date of day 10 is accepted.
                if (adjustDate != null && adjustDate.compareTo(current) < 0) {
                    // Clearing the value here fires propertyChanged again with a null adjusted
                    // date, and that call goes through updateCurrentData as a cleared date.
                    this.getModel().setValue("adjustdate", null, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("调整可用日期不能小于当前日期。",
                            "AdjustSuggestPlugin_1", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }
                if (orinDate != null && adjustDate != null && orinDate.compareTo(adjustDate) == 0) {
                    this.getModel().setValue("adjustdate", null, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("调整可用日期不能等于原可用日期。",
                            "AdjustSuggestPlugin_2", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }
                // Only a date that passes both checks, or a cleared one, is saved.
                updateCurrentData(rowIndex, adjustDate, orinDate);
            } else if ("adjustcause".equals(key)) {
                if (this.isHistoryDatas()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前计划运算号已经成为历史数据，本次修改不会保存。", "AdjustSuggestPlugin_8", "mmc-mrp-formplugin", new Object[0]));
                    return;
                }
                // A null reason is saved as an empty string.
                String reason = "";
                if (getModel().getValue("adjustcause") != null) {
                    reason = (String) getModel().getValue("adjustcause");
                }
                updateCurrentReason(rowIndex, reason);
            } else if ("pageindex".equals(key)) {
                // 页码
                AdjustEntryGridHelper.toPageIndex(this.getView(), (AbstractFormDataModel) this.getModel(), (Integer) this.getModel().getValue("pageindex"));
            } else if ("pagesize".equals(key)) {
                if (changeData.getNewValue() != null) {
                    // The page size arrives as a String value and is parsed to an int before
                    // paging changes.
                    int pagesize = Integer.parseInt((String) changeData.getNewValue());
                    AdjustEntryGridHelper.toPageSize(this.getView(), (AbstractFormDataModel) this.getModel(), pagesize);
                }

            } else if ("planno".equals(key)) {
                // A new run number refreshes the enabled state first and then reloads the grid for
                // that run.
                if (getModel().getValue("planno") != null) {
                    this.isHistoryDatas();
                    AdjustEntryGridHelper.fillDatas(this.getView(), (AbstractFormDataModel) this.getModel());
                }
            }
        }
    }


    /**
     * 判断是否为历史数据
     */
    private boolean isHistoryDatas() {
        // There are two sources. With a run selected, it is history if the page cache holds
        // isShowHistory or if its id differs from the latest log the helper returns for it. With
        // no run selected, the isshowhistory field decides.
        if (this.getModel().getValue("planno") != null) {
            DynamicObject currentLog = (DynamicObject) this.getModel().getValue("planno");
            long currentId = currentLog.getLong("id");
            if (getPageCache().get("isShowHistory") != null) {
                this.setEnableByLog(false);
                return true;
            } else {
                long lastId = AdjustSuggestHelper.getLastCaculateLog(currentId);
                if (currentId != lastId) {
                    this.setEnableByLog(false);
                    return true;
                }
            }
        } else if (this.getModel().getValue("isshowhistory") != null) {
            boolean isHistory = (boolean) this.getModel().getValue("isshowhistory");
            if (isHistory) {
                this.setEnableByLog(false);
                return true;
            }
        }
        // Every path that returns false re-enables import, release and the grid, so a later query
        // can undo an earlier disable.
        this.setEnableByLog(true);
        return false;
    }

    private void setEnableByLog(Boolean flag) {
        this.getView().setEnable(flag, "import", "release", "entryentitys");
    }


    /**
     * 更新调整日期及建议类型
     */
    private void updateCurrentData(int rowIndex, Date adjustDate, Date orinDate) {
        // Only the adjusted date, the suggestion type, the dealer and the deal date are loaded, so
        // the update below writes just these fields of the stored suggestion.
        DynamicObject adjust = AdjustSuggestHelper.loadSingelBillData(this.getModel(), rowIndex, "adjustdate, adjustsuggest, dealer, dealdate");
        adjust.set("adjustdate", adjustDate);

        //处理人，处理时间
        AdjustSuggestHelper.loadDealInfo(this.getModel(), rowIndex, adjust);

        //建议类型赋值
        if (adjustDate == null) {
            // The suggestion type follows the dates. A cleared date gives '0'. A date later than
            // the original, or no original at all, gives '1'. An earlier date gives '2'. For
            // example, original day 10 and adjusted day 15 give '1', and adjusted day 8 gives '2'.
            // The equal case was already refused in propertyChanged.
            adjust.set("adjustsuggest", '0');
            // The grid cell is set along with the stored object, so the shown type matches what is
            // saved.
            this.getModel().setValue("adjustsuggest", Character.valueOf('0'), rowIndex);
        } else if (orinDate == null || adjustDate.compareTo(orinDate) > 0) {
            adjust.set("adjustsuggest", '1');
            this.getModel().setValue("adjustsuggest", Character.valueOf('1'), rowIndex);
        } else {
            adjust.set("adjustsuggest", '2');
            this.getModel().setValue("adjustsuggest", Character.valueOf('2'), rowIndex);
        }

        // 更新当前数据
        SaveServiceHelper.update(adjust);
    }

    /**
     * 更新原因
     */
    private void updateCurrentReason(int rowIndex, String reason) {
        // Only the reason, the dealer and the deal date are loaded and written back.
        DynamicObject adjust = AdjustSuggestHelper.loadSingelBillData(this.getModel(), rowIndex, "adjustcause, dealer, dealdate");
        adjust.set("adjustcause", reason);
        // 处理人，处理时间
        AdjustSuggestHelper.loadDealInfo(this.getModel(), rowIndex, adjust);
        // 更新当前数据
        SaveServiceHelper.update(adjust);
    }

    /**
     * Ids cached by a confirmed partial release take priority over the selected rows, and they are
     * removed from the cache so they are used only once. Otherwise the ids come from the selected
     * rows, and rows without an id are skipped.
     */
    private Set<Long> getIdSet(int[] selectRows) {
        Set<Long> idSet = new HashSet<>();
        String adjustsuggestidstr = getPageCache().get(ADJUSTSUGGESTIDSTR);
        if (adjustsuggestidstr != null) {
            List<Long> fromJsonStringToList = SerializationUtils.fromJsonString(adjustsuggestidstr, List.class);
            // The set removes duplicate ids, so one lock request is built for each distinct
            // suggestion.
            idSet = new HashSet<>(fromJsonStringToList);
            getPageCache().remove(ADJUSTSUGGESTIDSTR);
            return idSet;
        }
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            if (this.getModel().getValue(ID, rowIndex) != null) {
                idSet.add((Long) this.getModel().getValue(ID, rowIndex));
            }
        }
        return idSet;
    }

    /**
     * 释放操作
     */
    private void releaseDatas() {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentitys");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条调整建议数据。", "AdjustSuggestPlugin_3", "mmc-mrp-formplugin", new Object[0]));
            return;
        }
        int[] selectRows = entryGrid.getSelectRows();
        Set<Long> idSet = this.getIdSet(selectRows);
        // Each lock request names a suggestion by its id as a string, in group mrp, under entity
        // mrp_adjustsuggest with operation EDIT, strict. releaseLock rebuilds the same shape so
        // that the release matches the lock.
        List<Map<String, Object>> datas = new ArrayList<>(idSet.size());
        for (Long id : idSet) {
            Map<String, Object> mutexRequire = new HashMap<String, Object>();
            mutexRequire.put("dataObjId", id.toString());
            mutexRequire.put("groupId", "mrp");
            mutexRequire.put("entityKey", "mrp_adjustsuggest");
            mutexRequire.put("operationKey", EDIT);
            mutexRequire.put("isStrict", true);
            datas.add(mutexRequire);
        }

        List<Long> asIds = new ArrayList<>(idSet.size());
        StringBuilder message = new StringBuilder();
        // checkisLock fills asIds with the ids locked here and appends a failure line to message
        // for each row held by another user.
        this.checkisLock(selectRows, datas, asIds, message);
        // If nothing could be locked, only the failures are shown and the service is not called.
        if (asIds.size() == 0 && message.length() > 0) {
            getView().showMessage(ResManager.loadKDString("释放结果", "AdjustSuggestPlugin_7", "mmc-mrp-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
            return;
        }
        // With a partial result, the locked ids are cached and the user is asked whether to go on.
        // For example, 5 selected rows with 3 locked ask about 2 rows in use. confirmCallBack
        // frees these locks, and on Yes it locks the cached ids again through getIdSet.
        if (asIds.size() > 0 && message.length() > 0) {
            String asIdStr = SerializationUtils.toJsonString(asIds);
            getPageCache().put(ADJUSTSUGGESTIDSTR, asIdStr);
            this.getView().showConfirm(String.format(ResManager.loadKDString("存在%s条数据正在进行释放操作，是否继续释放其他数据?", "AdjustSuggestPlugin_20", "mmc-mrp-formplugin", new Object[0]), idSet.size() - asIds.size()),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(RELEASECONFIRMCALLBACK, this));
            return;
        }
        // The service returns an "error" map from id to text and a "success" list of ids. The locks
        // taken above are released even when the call or its result fails.
        Map<Long, String> errorMap;
        List<Long> successIds;
        try {
            // This point is reached only when the failure message is empty. The service receives
            // just the ids locked in this call.
            Map<String, Object> returnParam = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IAdjustSuggestService", "releaseData", new Object[]{asIds});
            errorMap = (Map<Long, String>) returnParam.get("error");

            successIds = (List<Long>) returnParam.get("success");
            // showInfo adds a line for each selected row, whether failed or successful, and marks
            // the successful rows as released in the grid.
            this.showInfo(selectRows, errorMap, successIds, message);
        } finally {
            this.releaseLock(asIds);
        }
        log.info("释放数据成功为：" + successIds);
        log.info("释放数据错误为：" + errorMap.keySet());

        // On this path message already holds any lock-failure lines, with the service result lines
        // added after them.
        if (message.length() > 0) {
            getView().showMessage(ResManager.loadKDString("释放结果", "AdjustSuggestPlugin_7", "mmc-mrp-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
        }
    }

    private void releaseLock(List<Long> asIds) {
        List<Map<String, Object>> datas = new ArrayList<>(asIds.size());
        for (Long id : asIds) {
            Map<String, Object> mutexRequire = new HashMap<String, Object>();
            mutexRequire.put("dataObjId", id.toString());
            mutexRequire.put("groupId", "mrp");
            mutexRequire.put("entityKey", "mrp_adjustsuggest");
            mutexRequire.put("operationKey", EDIT);
            mutexRequire.put("isStrict", true);
            datas.add(mutexRequire);
        }
        // A new mutex instance is used for the release. The locks are matched by the request data
        // and not by the instance that took them.
        DataMutex mutex = MutexFactory.createDataMutex();
        try {
            mutex.batchRelease(datas);
        } finally {
            try {
                // The mutex is closed even if the batch release throws. A close error is only
                // logged.
                mutex.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The locks cached by releaseDatas are freed on both answers. On Yes, releaseDatas runs
        // again, getIdSet reads the cached ids and locks them afresh, and the cached ids are
        // removed at that point.
        if (RELEASECONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            String adjustsuggestidstr = getPageCache().get(ADJUSTSUGGESTIDSTR);
            if (adjustsuggestidstr != null) {
                List<Long> ids = SerializationUtils.fromJsonString(adjustsuggestidstr, List.class);
                this.releaseLock(ids);
            }
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                getPageCache().remove(ADJUSTSUGGESTIDSTR);
                return;
            }
            this.releaseDatas();
        }
    }


    /**
     * 获取被编辑人信息
     */
    private void checkisLock(int[] selectRows, List<Map<String, Object>> datas, List<Long> asIds, StringBuilder message) {
        DataMutex mutex = MutexFactory.createDataMutex();
        try {
            // The result maps each id string to whether its lock was taken.
            Map<String, Boolean> batchrequire = mutex.batchrequire(datas);
            Map<Long, Long> asIdUserIdMap = new HashMap<>(batchrequire.size());
            for (Map.Entry<String, Boolean> require : batchrequire.entrySet()) {
                String asIdStr = require.getKey();
                Boolean isRequire = require.getValue();
                Long asId = Long.valueOf(asIdStr);
                // Ids whose lock was taken go into asIds. For the others, the holder's user id is
                // read from the lock info.
                if (isRequire) {
                    asIds.add(asId);
                } else {
                    Map<String, String> map = mutex.getLockInfo(asIdStr, "mrp", "mrp_adjustsuggest");
                    String userIdStr = map.get("userid");
                    Long userId = Long.valueOf(userIdStr);
                    asIdUserIdMap.put(asId, userId);
                }
            }
            QFilter filer = new QFilter("id", "in", asIdUserIdMap.values());
            // The names of the holding users are loaded in one cached query keyed by user id.
            Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_usergroup_user", "id,name", new QFilter[]{filer});
            Map<Long, String> errorMap = new HashMap<>(asIdUserIdMap.size());
            for (Map.Entry<Long, Long> asIdUserIdEntry : asIdUserIdMap.entrySet()) {
                Long asId = asIdUserIdEntry.getKey();
                Long userId = asIdUserIdEntry.getValue();
                DynamicObject user = users.get(userId);
                // A holder whose user record is not found gets no failure message, so that row is
                // left out of the report.
                if (user == null) {
                    continue;
                }
                String error = String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或者联系管理员。", "AdjustSuggestPlugin_19", "mmc-mrp-formplugin", new Object[0]), user.getString("name"));
                errorMap.put(asId, error);
            }
            List<Long> successIds = new ArrayList<>(0);
            // With an empty success list, showInfo only appends failure lines here and leaves
            // every row unmarked.
            this.showInfo(selectRows, errorMap, successIds, message);
        } finally {
            try {
                // The mutex is closed even on failure. The locks taken stay held until
                // releaseLock.
                mutex.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * 显示释放结果
     */
    private void showInfo(int[] selectRows, Map<Long, String> errorMap, List<Long> successIds, StringBuilder message) {
        // Selected grid row indexes are mapped to ids and then to 1-based row numbers for the
        // message. Grid row 0 is reported as row 1.
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            if (getModel().getValue(ID, rowIndex) != null) {
                Long id = (Long) getModel().getValue(ID, rowIndex);
                if (errorMap.containsKey(id)) {
                    String messageStr = errorMap.get(id);
                    message.append(String.format(ResManager.loadKDString("第%1$s行失败,失败信息为%2$s。", "AdjustSuggestPlugin_24", "mmc-mrp-formplugin", new Object[0]), realSeq, messageStr));
                    message.append('\n');
                } else if (successIds.contains(id)) {
                    message
                            .append(ResManager.loadKDString("第", "AdjustSuggestPlugin_4", "mmc-mrp-formplugin", new Object[0])).append(realSeq)
                            .append(ResManager.loadKDString("行数据释放成功。", "AdjustSuggestPlugin_6", "mmc-mrp-formplugin", new Object[0]))
                            .append('\n');
                    // A released row shows status true, releases '1', and the current user and
                    // time as dealer. These are set only in the model here, while the service
                    // handles storage.
                    getModel().setValue("releasestatus", Boolean.TRUE, rowIndex);
                    getModel().setValue("releases", Character.valueOf('1'), rowIndex);
                    getModel().setValue("dealer", RequestContext.get().getCurrUserId(), rowIndex);
                    getModel().setValue("dealdate", new Date(), rowIndex);
                }
            }
        }
    }

    /**
     * 导出数据
     *
     */
    private void doExportData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentitys");
        // An empty grid stops the export and also stops a template export. In that case the model
        // flag is left in the page cache.
        if (entryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "AdjustSuggestPlugin_26", "mmc-mrp-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mrp_adjustexport");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        Plugin plugin = new Plugin();
        plugin.setClassName("kd.mmc.mrp.formplugin.adjust.AdjustSuggestExportPlugin");
        plugin.setEnabled(true);
        // 有缓存，则是导入模板
        if (getPageCache().get("model") != null) {
            showParameter.setCustomParam("model", "true");
            getPageCache().remove("model");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("调整建议导出", "AdjustSuggestPlugin_16", "mmc-mrp-formplugin", new Object[0]));
        // The export form gets its behaviour from this plugin, added to its form config at run
        // time.
        showParameter.getFormConfig().getPlugins().add(plugin);
        getView().showForm(showParameter);
    }

    /**
     * 导入数据
     *
     */
    private void doImportData() {

        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mrp_adjustimport");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        // With no run selected, the import form receives 0 as the calculation log id.
        long caculateLogId = 0;
        if (this.getModel().getValue("planno") != null) {
            DynamicObject caculateLogDyn = (DynamicObject) this.getModel().getValue("planno");
            caculateLogId = caculateLogDyn.getLong("id");
        }
        showParameter.setCustomParam("caculatelogid", caculateLogId);
        Plugin plugin = new Plugin();
        plugin.setClassName("kd.mmc.mrp.formplugin.adjust.AdjustSuggestImportPlugin");
        plugin.setEnabled(true);

        showParameter.getFormConfig().getPlugins().add(plugin);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The import form's close triggers closedCallBack, which reloads the grid.
        showParameter.setCloseCallBack(new CloseCallBack(this, "closecallback_import"));
        showParameter.setCaption(ResManager.loadKDString("调整建议导入", "AdjustSuggestPlugin_17", "mmc-mrp-formplugin", new Object[0]));
        getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("closecallback_import".equals(closedCallBackEvent.getActionId())) {
            // The grid is refilled after import, so imported changes show up without a new query.
            AdjustEntryGridHelper.fillDatas(this.getView(), (AbstractFormDataModel) this.getModel());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        IDataModel model = this.getModel();
        switch (btnKey) {
            case "head":
                // head and front move back without needing a total. back and atlast need the total
                // from count_cache and do nothing while it is absent.
                AdjustEntryGridHelper.atFirst(model);
                break;
            case "front":
                AdjustEntryGridHelper.toFront(model);
                break;
            case "back":
                if (this.getPageCache().get("count_cache") != null) {
                    AdjustEntryGridHelper.toBack(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            case "atlast":
                if (this.getPageCache().get("count_cache") != null) {
                    AdjustEntryGridHelper.toLast(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int currentRowIndex = hyperLinkClickEvent.getRowIndex();
        switch (fieldName) {
            case "billno":
                DynamicObject entryObj = this.getModel().getEntryRowEntity("entryentitys", currentRowIndex);
                // A missing row or a missing billtype shows a message naming the 1-based row, and
                // nothing opens.
                if (this.checkEntryRowIsNotNull(entryObj, currentRowIndex) && checkEntityIsNotNull(entryObj, currentRowIndex)) {
                    DynamicObject entity = entryObj.getDynamicObject("billtype");
                    String entityNumber = entity.getString("number");
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                    String billNo = entryObj.getString("billno");
                    String queryField = "";
                    // The bill is looked up by billno if its entity has that field, and by number
                    // otherwise. If it has neither, nothing opens.
                    if (mainEntityType.findProperty("billno") != null) {
                        queryField = "billno";
                    } else if (mainEntityType.findProperty("number") != null) {
                        queryField = "number";
                    }

                    if (StringUtils.isNotBlank(queryField)){
                        // 查询实体
                        Long billId = Long.valueOf(0);
                        QFilter billFilter = new QFilter(queryField, "=", billNo);
                        // Only the first matching id is taken, and the data set is closed by the
                        // try-with-resources.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustSuggestPlugin", entityNumber, "id", new QFilter[]{billFilter}, null)) {
                            if (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                billId = row.getLong(ID);
                            }
                        }
                        // 打开单据
                        openBillInfoShowPage(entityNumber, billId);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * 检查调整建议行数据是否存在
     *
     * @param entryObj        调整建议对应的行数据
     * @param currentRowIndex 所选调整建议对应的行号
     * @return true为存在
     */
    public boolean checkEntryRowIsNotNull(DynamicObject entryObj, int currentRowIndex) {
        if (entryObj == null) {
            // The row number in the message is 1-based. Grid row 0 is shown as row 1.
            int currentRow = currentRowIndex + 1;
            String message = String.format(ResManager.loadKDString("第%s行调整建议数据被调整或者删除，请刷新界面后重试。", "AdjustSuggestPlugin_25", "mmc-mrp-formplugin", new Object[0]), currentRow);
            this.getView().showMessage(message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查打开单据对应的实体是否存在
     *
     * @param entryObj        调整建议对应的行数据
     * @param currentRowIndex 所选调整建议对应的行号
     * @return true为存在
     */
    public boolean checkEntityIsNotNull(DynamicObject entryObj, int currentRowIndex) {
        if ((entryObj == null) || (entryObj.get("billtype") == null)) {
            // A null row is also caught here, so this check can be used on its own.
            int currentRow = currentRowIndex + 1;
            String message = String.format(ResManager.loadKDString("第%s行调整建议数据供应单据实体为空，无法通过超链接进入数据编辑界面。", "AdjustSuggestPlugin_23", "mmc-mrp-formplugin", new Object[0]), currentRow);
            this.getView().showMessage(message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 打开单据信息查看页面
     *
     * @param billNumber 实体编码
     * @param billId     单据id
     */
    private void openBillInfoShowPage(String billNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        // The bill opens read-only in a new main tab, chosen by entity number and primary key.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
}
