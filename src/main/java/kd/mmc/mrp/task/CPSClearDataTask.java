/*
 * Scheduled clean-up of kitting-analysis data older than a retention window. It loads calculation
 * logs with run type 'B' that are not yet marked cleared and started on or before the cutoff. It
 * deletes their rows from mrp_cps_detail and mrp_cps_shortage by log number. Last, it saves the
 * logs with clearstatus 'B' so later runs skip them.
 */
package kd.mmc.mrp.task;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.util.LocalDateUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 齐套数据清理
 */
public class CPSClearDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        // The reservedays key must be present, or the job fails with error code
        // RESERVEDAYS_IS_EMPTY. A present but unconvertible value becomes 0 on the next line.
        if (paramMap.get("reservedays") == null) {
            throw new KDException(new ErrorCode("RESERVEDAYS_IS_EMPTY",
                String.format(ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](齐套计划运算数据保留天数)。",
                    "CPSClearDataTask_0", "mmc-mrp-formplugin", new Object[0]), "reservedays")));
        }

        int reservedays = MRPUtil.convert(paramMap.get("reservedays"), 0);// 保留天数

        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus reservedays days. For example, reservedays 30 puts the cutoff
        // thirty days back, and 0 uses the current moment.
        calendar.add(Calendar.DATE, -reservedays);
        Date maxDate = calendar.getTime();
        LocalDate maxLocaDate = LocalDateUtil.date2LocalDate(maxDate);

        QFilter dateFilter = new QFilter("startdate", "<=", LocalDateUtil.localDate2Date(maxLocaDate));
        QFilter clearstatusFilter = new QFilter("clearstatus", "!=", 'B');//未清理
        QFilter runTypeFilter = new QFilter("runtype", "=", 'B');//齐套运算    
       
        //获取运算的数据，并修改清理标记，最后更新到数据库
        Set<String> calogNumberSet = new HashSet<String>(16);
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("mrp_caculate_log", "id, number, clearstatus",
                new QFilter[] { dateFilter, clearstatusFilter, runTypeFilter });
        // The clear flag is set only in memory here. It reaches the database through the update
        // after both delete calls.
        for (DynamicObject dynamicObject : dynamicObjects) {
            calogNumberSet.add(dynamicObject.getString("number"));
            dynamicObject.set("clearstatus", 'B');
        }        
        MRPClearDataTask.clearMrpDatas("mrp_cps_detail", "caculatelog", calogNumberSet, false);        
        MRPClearDataTask.clearMrpDatas("mrp_cps_shortage", "caculatelog", calogNumberSet, false);
        // The logs are saved last, so they are marked cleared only after both clearMrpDatas calls
        // have returned.
        SaveServiceHelper.update(dynamicObjects);
    }

}
