/*
 * Intercepts the submit operation on the scheduling-scheme list and warns about incomplete
 * capacity setup. For each selected scheme in status "A", it collects the work-center and material
 * (or material-group) pairs that have a non-zero priority in the material entries. It then removes
 * every pair that some work-center entry marks as taking part in calculation. Any pairs left are
 * listed in an OK/Cancel confirm and the submit is cancelled. On a Yes result the callback runs
 * submit again with the "submitConfirm" variable set, which skips the check.
 */
package kd.mmc.mrp.formplugin.pls;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 排产方案，列表界面插件，实现提交校验
 *
 */
public class SchemeListPlugin extends AbstractListPlugin {
    /**
     * The same string is both the checked operation key and the confirm callback id.
     */
    private static final String CONFIRM_SUBMIT = "submit";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if (CONFIRM_SUBMIT.equals(formOperate.getOperateKey())) {
                OperateOption option = formOperate.getOption();
                Map<String, String> variables = option.getVariables();
                // Only the first submit, without the "submitConfirm" variable, is checked. A
                // re-invoked submit passes straight through.
                if (!variables.containsKey("submitConfirm")) {
                    ListSelectedRowCollection listSelectedData = args.getListSelectedData();

                    // 存在《物料/物料控制组在工作中心下无参与计算能力项》信息，则列出具体物料/物料控制组/工作中心
                    Set<Long> ids = listSelectedData.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toSet());
                    QFilter filter = new QFilter("id", "in", ids);
                    // Selected schemes whose status is not "A" are not loaded, so they never
                    // trigger a warning.
                    filter.and(new QFilter("status", "=", "A"));
                    DynamicObject[] schemeList = BusinessDataServiceHelper.load(
                            "mrp_pls_scheme",
                            "id, number, category,material, materialgroup, priority, workcenter, workcenter_number, ispartincalc_1, category_2, material_2, materialgroup_2",
                            filter.toArray());
                    // The message starts with a fixed header. Each scheme with uncovered pairs
                    // then adds one line.
                    StringBuilder msg = new StringBuilder(
                            ResManager.loadKDString(
                                    "以下物料\\物料控制组在工作中心下无参与计算能力项：",
                                    "SchemeListPlugin_0", "mmc-mrp-formplugin"));
                    boolean isWarn = false;
                    for (DynamicObject scheme : schemeList) {
                        DynamicObjectCollection materialEntry = scheme.getDynamicObjectCollection("matcategoryentry");

                        // A new set and map are built per scheme, sized to the number of material
                        // entries, so pairs never leak between schemes.
                        Set<String> noCalcWorkCenterSet = new HashSet<>(materialEntry.size());
                        Map<String, Tuple<String, String>> workCenterMap = new HashMap<>(materialEntry.size());
                        for (DynamicObject material : materialEntry) {
                            String category = material.getString("category");
                            // Category "A" selects the material fields. Any other value selects
                            // the material-group fields.
                            String key = "A".equals(category) ? "material_id" : "materialgroup_id";
                            String keyNumber = "A".equals(category) ? "material.number" : "materialgroup.number";
                            Long baseDataId = material.getLong(key);
                            DynamicObjectCollection subWorkCenterEntry = material.getDynamicObjectCollection("workcentersubentry");
                            for (DynamicObject workCenter : subWorkCenterEntry) {
                                // Only sub-entries with a non-zero priority must be covered by a
                                // participating capacity row.
                                if (workCenter.getInt("priority") != 0) {
                                    long workCenterId = workCenter.getLong("workcenter_id");
                                    // The key joins work-center id, category and base-data id as
                                    // text. For example, work center 100, category "A" and
                                    // material 200 give "100A200".
                                    String noCalcWorkKey = workCenterId + category + baseDataId;
                                    noCalcWorkCenterSet.add(noCalcWorkKey);
                                    // The display numbers are stored under the same key. A later
                                    // entry with an equal key overwrites the earlier pair.
                                    workCenterMap.put(noCalcWorkKey
                                            , new Tuple<>(material.getString(keyNumber), workCenter.getString("workcenter.number")));
                                }
                            }
                        }
                        DynamicObjectCollection workCenterEntry = scheme.getDynamicObjectCollection("workcenterentry");
                        for (DynamicObject workcenter : workCenterEntry) {
                            // Here the work-center id is read from workcenter_number_id, while the
                            // material sub-entries use workcenter_id. Both must hold the same id
                            // for keys to match.
                            long workCenterId = workcenter.getLong("workcenter_number_id");
                            DynamicObjectCollection calcResultEntry = workcenter.getDynamicObjectCollection("calcresultsubentry");
                            for (DynamicObject calcResult : calcResultEntry) {
                                // Only rows flagged ispartincalc_1 clear a pair. Other rows leave
                                // it in the set.
                                if (calcResult.getBoolean("ispartincalc_1")) {
                                    String category = calcResult.getString("category_2");
                                    String key = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
                                    long baseDataId = calcResult.getLong(key);
                                    // Built the same way as the key above. With work center 100,
                                    // category "A" and material_2 200, it removes "100A200".
                                    noCalcWorkCenterSet.remove(workCenterId + category + baseDataId);
                                }
                            }
                        }

                        // Any key still in the set has a priority in the material entries but no
                        // participating calc row for that work center.
                        if (noCalcWorkCenterSet.size() > 0) {
                            isWarn = true;
                            msg.append(scheme.getString("number"))
                                    .append(" : ");
                            for (String noCalcWorkKey : noCalcWorkCenterSet) {
                                // Every key in the set was added to the map together with it, so
                                // this lookup finds a tuple.
                                Tuple<String, String> tuple = workCenterMap.get(noCalcWorkKey);
                                msg.append(tuple.item1).append(',').append(tuple.item2).append("  ");
                            }
                            // Each scheme's list ends with a CRLF, so schemes appear on separate
                            // lines.
                            msg.append("\r\n");
                        }
                    }

                    if (isWarn) {
                        final ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CONFIRM_SUBMIT, this);
                        String confirmMsg = ResManager.loadKDString(msg.toString(), "SchemeEditPlugin_23", "SchemeListPlugin_1");
                        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                        this.getView().getPageCache().put("operateKey", formOperate.getOperateKey());
                        // Cancelling stops this submit. It only proceeds if the user confirms and
                        // the callback re-invokes it.
                        args.setCancel(true);
                    }
                }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Submit runs again only when the result is Yes for the submit callback id.
        if (CONFIRM_SUBMIT.equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            // The marker variable makes beforeDoOperation skip the check on the re-invoked submit,
            // which avoids showing the same dialog again.
            operateOption.setVariableValue("submitConfirm", "submitConfirm");
            this.getView().invokeOperation(CONFIRM_SUBMIT, operateOption);
        }
    }
}
