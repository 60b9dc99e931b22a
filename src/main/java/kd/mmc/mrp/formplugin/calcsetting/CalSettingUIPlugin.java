/*
 * A bill form plugin that edits a run schedule: a running type with an optional reserved time, an
 * optional repeat by weekday, by month day or by cron plan, and an expiry date. When the form is
 * opened with an "id" custom parameter, it loads that mrp_plandispatch record and copies its
 * fields into the model, ticking each day checkbox named in the comma-separated day lists.
 * Property changes keep the dependent fields consistent by clearing day checkboxes, resetting the
 * plan and changing which inputs are required or enabled. OK checks the cron plan and the inputs,
 * then returns a map of values with op 0 to the parent and closes the form, while Cancel returns
 * op 2 alone.
 */
package kd.mmc.mrp.formplugin.calcsetting;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.common.util.CalSetingUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class CalSettingUIPlugin extends AbstractBillPlugIn {
    private static final String BTNCANCEL = "btncancel";
    private static final String BTNOK = "btnok";
    private static final String BTNRUNNING = "btnrunning";
    /**
     * Month-day checkbox keys; getDays strips the one-character "m" prefix, so "m31" yields "31".
     */
    private static final String[] MONTHDAY = { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15",
            "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31" };
    /**
     * Weekday checkbox keys; getDays strips the three-character "day" prefix, so "day7" yields
     * "7", which is listed first.
     */
    private static final String[] WEEKDAY = { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };
    private static final String RUNNINGTYPE = "runningtype";
    private static final String PREDTIME = "predtime";
    private static final String REPEAT = "repeat";
    private static final String LOSEDATE = "losedate";
    private static final String REPEATTYPE = "repeattype";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter p = this.getView().getFormShowParameter();
        Map<String, Object> params = p.getCustomParams();
        // Without an id the new blank data is kept; only an existing setting is loaded from
        // storage.
        if (params.get("id") == null) {
            return;
        }
        Object pk = params.get("id");
        this.initData(pk);
    }

    private void initData(Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "mrp_plandispatch");
        IDataModel model = this.getModel();
        model.setValue(RUNNINGTYPE, obj.get(RUNNINGTYPE));
        model.setValue(PREDTIME, obj.get(PREDTIME));
        model.setValue(REPEAT, obj.get(REPEAT));
        model.setValue(LOSEDATE, obj.get(LOSEDATE));
        // Repeat details are loaded only when the stored repeat flag is true; type "0" is weekly,
        // "1" is monthly and any other value is taken as a cron plan.
        if (obj.getBoolean(REPEAT)) {
            model.setValue(REPEATTYPE, obj.getString(REPEATTYPE));
            if ("0".equals(obj.getString(REPEATTYPE))) {
                // The stored value is expected to be non-null and comma-separated, e.g. "1,3"
                // ticks day1 and day3.
                String str = obj.getString("daysofweek");
                String[] arr = str.split(",");
                for (int i = 0; i < arr.length; i++) {
                    model.setValue("day" + arr[i], true);
                }
            } else if ("1".equals(obj.getString(REPEATTYPE))) {
                // For example, "5,20" ticks m5 and m20.
                String str = obj.getString("daysofmon");
                String[] arr = str.split(",");
                for (int i = 0; i < arr.length; i++) {
                    model.setValue("m" + arr[i], true);
                }
            } else {
                model.setValue("plan", obj.getString("plan"));
            }
        }
    }

    private void clearMonthData() {
        for (String m : MONTHDAY) {
            this.getModel().setValue(m, false);
        }
    }

    private void clearWeekData() {
        for (String w : WEEKDAY) {
            this.getModel().setValue(w, false);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        Map<String, Object> params = new HashMap<>();
        switch (btn.getKey()) {
        case BTNOK:
            // checkCron passes without parsing unless the repeat type is "2", so the plan matters
            // only for cron repetition.
            if (!this.checkCron(this.getModel().getValue("plan").toString())) {
                return;
            }
            // On a failed check the notification is shown and the form stays open with nothing
            // returned.
            if (this.validOp(params, 0)) {
                this.getView().returnDataToParent(params);
                this.getView().close();
            }
            break;
        case BTNCANCEL:
            // Cancel sends only the op code, with no field values.
            params.put("op", 2);
            this.getView().returnDataToParent(params);
            this.getView().close();
            break;
        }
    }

    /**
     * Collects the numeric suffix of each ticked checkbox in array order, e.g. ticking m5 and m20
     * gives ["5", "20"]; each key must hold a non-null Boolean because of the cast.
     */
    private List<String> getDays(String[] label, boolean isWeek) {
        List<String> days = new ArrayList<>();
        int sub = isWeek ? 3 : 1;
        for (String element : label) {
            boolean day = (boolean) this.getModel().getValue(element);
            if (day) {
                days.add(element.substring(sub));
            }
        }
        return days;
    }

    private List<String> getDaysOfMonth() {
        return this.getDays(MONTHDAY, false);
    }

    private List<String> getDaysOfWeek() {
        return this.getDays(WEEKDAY, true);
    }

    /**
     * Running type "1" means a reserved time is required; text that is not an integer throws
     * NumberFormatException.
     */
    private boolean isMust(String t) {
        return Integer.parseInt(t) == 1;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String dn = e.getProperty().getName();
        switch (dn) {
        case RUNNINGTYPE:
            // Only the first change-set entry is read.
            String type = (String) e.getChangeSet()[0].getNewValue();
            this.setCustomState(this.isMust(type));
            break;
        case REPEAT:
            boolean repeated = (boolean) e.getChangeSet()[0].getNewValue();
            this.repeatedChanged(repeated);
            break;
        case REPEATTYPE:
            this.repeatTypeChanged();
            break;
        case LOSEDATE:
            Date lost = (Date) e.getChangeSet()[0].getNewValue();
            // The date is cleared when CalSetingUtils.compare of it against the current time
            // returns zero or less.
            if ((null != lost) && (CalSetingUtils.compare(lost, new Date(System.currentTimeMillis())) <= 0)) {
                this.getModel().setValue(LOSEDATE, null);
            }
            break;
        case "plan":
            // Any error is only shown; the entered plan is kept, and OK checks it again before
            // returning.
            this.checkCron(e.getChangeSet()[0].getNewValue().toString());
            break;
        }
    }

    /**
     * The cron-utils Quartz definition first rejects bad syntax, then Quartz computes the first
     * two fire times and requires a gap of at least 60000 ms: "0/30 * * * * ?" fires 30 s apart
     * and is rejected, while "0 0/5 * * * ?" gives 300000 ms and passes. Any exception, including
     * a plan with fewer than two fire times, shows the general error.
     */
    private boolean checkCron(String cron) {
        if (this.getModel().getValue(REPEATTYPE) == null) {
            return true;
        }
        if (!"2".equals(this.getModel().getValue(REPEATTYPE).toString())) {
            return true;
        }
        try {
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            parser.parse(cron);

            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // With a null calendar no times are excluded, and only two fire times are computed.
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            long period = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            if (period >= 60000) {
                return true;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("cron表达式的周期设置有误，只支持分钟级别的周期。",
                    "CalSettingUIPlugin_6", "mmc-mrp-formplugin"));
            return false;

        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("cron表达式设置错误，请修改。",
                    "CalSettingUIPlugin_7", "mmc-mrp-formplugin"));
            return false;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK, BTNRUNNING, BTNCANCEL);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    /**
     * The repeat type becomes required only while repeating; both day sets are cleared on every
     * toggle so earlier ticks never carry over.
     */
    private void repeatedChanged(boolean repeated) {
        ComboEdit te = this.getView().getControl(REPEATTYPE);
        te.setMustInput(repeated);
        this.clearWeekData();
        this.clearMonthData();
    }

    /**
     * Changing the repeat type clears both day sets and the plan, so only the new type's inputs
     * remain.
     */
    private void repeatTypeChanged() {
        this.clearWeekData();
        this.clearMonthData();
        this.getModel().setValue("plan", "");
    }

    private void setCustomState(boolean isMust) {
        TimeEdit time = this.getView().getControl(PREDTIME);
        time.setMustInput(isMust);
        // The reserved time is reset to -1 on every running-type change; validAndInit treats
        // values of zero or less as missing, so type "1" needs a new time.
        this.getModel().setValue(PREDTIME, -1);
        this.getView().setEnable(Boolean.valueOf(isMust), new String[] { PREDTIME });
    }

    /**
     * The reserved-time rule applies only to running type "1", and the model value must be an
     * Integer for the cast. The map is filled only after both checks pass, so on failure it stays
     * empty; the day entries are lists of numeric strings from getDays.
     */
    private boolean validAndInit(Map<String, Object> h) {
        IDataModel model = this.getModel();
        String rt = (String) model.getValue(RUNNINGTYPE);
        Integer pred = (Integer) model.getValue(PREDTIME);
        if (((pred == null) || (pred <= 0)) && "1".equals(rt)) {
            this.getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。",
                    "CalSettingUIPlugin_8", "mmc-mrp-formplugin"));
            return false;
        }
        if (!this.validDays()) {
            return false;
        }
        h.put(RUNNINGTYPE, rt);
        h.put(LOSEDATE, model.getValue(LOSEDATE));
        h.put(REPEATTYPE, model.getValue(REPEATTYPE));
        h.put(PREDTIME, model.getValue(PREDTIME));
        h.put(REPEAT, model.getValue(REPEAT));
        h.put("plan", model.getValue("plan"));
        h.put("daysofweek", this.getDaysOfWeek());
        h.put("daysofmon", this.getDaysOfMonth());
        return true;
    }

    private boolean validDays() {
        IDataModel model = this.getModel();
        // The repeat flag must be a non-null Boolean for this cast.
        boolean repeat = (boolean) model.getValue(REPEAT);
        if (repeat) {
            // A null or empty repeat type both count as missing.
            String repeattype = (String) model.getValue(REPEATTYPE);
            if ((repeattype == null) || "".equals(repeattype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。",
                        "CalSettingUIPlugin_9", "mmc-mrp-formplugin"));
                return false;
            }
            if ("0".equals(repeattype) && this.getDaysOfWeek().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。",
                        "CalSettingUIPlugin_10", "mmc-mrp-formplugin"));
                return false;
            }
            if ("1".equals(repeattype) && this.getDaysOfMonth().isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。",
                        "CalSettingUIPlugin_11", "mmc-mrp-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * The op code is added only after validAndInit has filled the map; OK passes 0.
     */
    private boolean validOp(Map<String, Object> params, int op) {
        if (!this.validAndInit(params)) {
            return false;
        }
        params.put("op", op);
        return true;
    }
}
