/*
 * Scheduled job that purges data produced by automatic MRP runs older than the retention period in
 * the job parameter reservedays. It loads calculation logs with run type A, a start date on or
 * before today minus that many days, and a clear status other than B. It gathers their ids and
 * numbers and passes them to clearDatas, which removes rows from eight dependent entities keyed
 * either by log number or by log id. The logs are marked with clear status B only after all
 * deletions return, so an exception during deletion leaves them selectable on the next run. The
 * clearMrpDatas overloads are public and static, so they can delete any entity's rows linked to a
 * set of log keys apart from this task.
 */
package kd.mmc.mrp.task;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.common.util.LocalDateUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPClearDataTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(MRPClearDataTask.class);

	/**
	 * Key of the custom job parameter holding how many days of MRP run data to keep.
	 */
	public static final String RESERVEDAYS = "reservedays";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if (map.get(RESERVEDAYS) == null) {
			throw new KDException(new ErrorCode("RESERVEDAYS_IS_EMPTY", String.format(
					ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](MRP运算数据保留天数)。", "MRPClearDataTask_0",
							"mmc-mrp-formplugin"),
					RESERVEDAYS)));
		}
		int reservedays = MRPUtil.convert(map.get(RESERVEDAYS), 0);
		Calendar calendar = Calendar.getInstance();
		// Example: reservedays 30 run on the 31st moves the cutoff back to the 1st, and logs
		// started on or before that day qualify.
		calendar.add(Calendar.DATE, -reservedays);
		Date maxDate = calendar.getTime();

		LocalDate maxLocaDate = LocalDateUtil.date2LocalDate(maxDate);

		// 待清理的日志
		QFilter dateFilter = new QFilter("startdate", "<=", LocalDateUtil.localDate2Date(maxLocaDate));
		// Status B marks logs already cleared, by this task or by ClearSimulationTask, so they are
		// skipped.
		QFilter clearstatusFilter = new QFilter("clearstatus", "!=", Character.valueOf('B'));
		// Only logs of run type A are purged, and MRPRunningTask creates its logs with that run
		// type.
		QFilter runTypeFilter = new QFilter("runtype", "=", Character.valueOf('A'));

		Set<Long> calogIDSet = new HashSet<>(16);
		Set<String> calogNumberSet = new HashSet<>(16);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mrp_caculate_log", "id, number, clearstatus",
				new QFilter[] { dateFilter, clearstatusFilter, runTypeFilter });

		for (DynamicObject dynamicObject : dynamicObjects) {
			calogIDSet.add(dynamicObject.getLong("id"));
			calogNumberSet.add(dynamicObject.getString("number"));
			// The flag is set in memory only; the update after clearDatas persists it.
			dynamicObject.set("clearstatus", 'B');
		}

		clearDatas(calogIDSet, calogNumberSet);

		SaveServiceHelper.update(dynamicObjects);
	}

	/**
	 * Each call passes the key set that matches that entity's link field: ids for the
	 * kit-calculation source, adjustment suggestions and replacement logs, and numbers for the
	 * rest. Calls passing false delete one row per delete call, and the others delete in groups of
	 * up to 1000.
	 */
	private void clearDatas(Set<Long> calogIDSet, Set<String> calogNumberSet) {

		// 1.运算明细
		clearMrpDatas("mrp_calcdetail", "caculatelog", calogNumberSet, false);

		// 2. 追溯信息数据
		clearMrpDatas("mrp_peginfodata", "billno", calogNumberSet, false);

		// 3. 齐套计算结果单单据信息
		clearMrpDatas("mrp_gdd_source_base", "caculatelog", calogIDSet);

		// 4. 采购模拟需求建议
		clearMrpDatas("mrp_pur_fctdata", "caculatelog", calogNumberSet, false);

		// 5. 计划单据统计表
		clearMrpDatas("mrp_rpt_decuments_datas", "planid", calogNumberSet, false);

		// 6. 计划生产行统计表
		clearMrpDatas("mrp_rpt_production_datas", "planid", calogNumberSet, false);

		// 7. 运算调整建议
		clearMrpDatas("mrp_adjustsuggest", "plannum", calogIDSet);

		// 8. 计划替代日志
		clearMrpDatas("mrp_replace_log", "runlog", calogIDSet, false);
	}

	/**
	 * 清理和计算日志挂钩的数据
	 * 
	 * @param entityName     实体编码
	 * @param calogFieldName 关联运算日志的字段
	 * @param calogNumberSet 运算日志的编码或ID集合
	 */
	public static void clearMrpDatas(String entityName, String calogFieldName, Set<?> calogNumberSet) {
		clearMrpDatas(entityName, calogFieldName, calogNumberSet, true);
	}

	/**
	 * Walks the key set in slices of up to 1000 keys. For each slice it queries the primary keys
	 * of rows whose link field is in the slice and deletes those rows, then logs the total removed
	 * and the elapsed milliseconds.
	 */
	public static void clearMrpDatas(String entityName, String calogFieldName, Set<?> calogNumberSet, boolean batchClearHead) {
		long startTime = System.currentTimeMillis();

		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);

		ISimpleProperty primaryKey = mainEntityType.getPrimaryKey();

		int counts = 0;
		int batch = 1000;
		int size = 0;
		Set<Object> batchSet = new HashSet<>(batch);
		Iterator<?> iterator = calogNumberSet.iterator();
		// With batchClearHead false each id is deleted in its own call; with true, up to 1000 ids
		// go in each call.
		int deleteBatch = batchClearHead ? batch : 1;
		do {
			size = 0;
			batchSet.clear();
			// Fills batchSet with at most 1000 keys, and size records how many were taken so the
			// outer loop can tell whether more may remain.
			while (iterator.hasNext()) {
				size++;
				batchSet.add(iterator.next());
				if (size == batch) {
					break;
				}
			}
			// With an empty key set the first pass still runs once, using an empty slice.
			QFilter calogIdFilter = new QFilter(calogFieldName, "in", batchSet);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("clearMrpDatas", entityName, primaryKey.getName(),
					new QFilter[] { calogIdFilter }, null)) {
				List<Object> ids = new ArrayList<>(deleteBatch);
				for (Row row : dataSet) {
					Object id = row.get(0);
					ids.add(id);
					if (ids.size() == deleteBatch) {
						// Each delete runs under a sharding hint that limits the entity's
						// primary-key column to the ids about to be deleted, and the hint is
						// closed right after.
						try (ShardingHintContext hintContext = ShardingHintContext.createAndSet(
								mainEntityType.getAlias(),
								new HintCondition[] { new HintCondition(primaryKey.getAlias(), FilterType.in_range, ids) });) {
							counts += ids.size();

							DeleteServiceHelper.delete(mainEntityType, ids.toArray());

						}
						ids.clear();
					}
				}
				// Deletes the remainder smaller than deleteBatch; for example, 2500 matches with
				// deleteBatch 1000 leave 500 for this step.
				if (!ids.isEmpty()) {
					try (ShardingHintContext hintContext = ShardingHintContext.createAndSet(
							mainEntityType.getAlias(),
							new HintCondition[] { new HintCondition(primaryKey.getAlias(), FilterType.in_range, ids) });) {
						counts += ids.size();

						DeleteServiceHelper.delete(mainEntityType, ids.toArray());
					}
					ids.clear();
				}
			}
		} while (size >= batch);

		log.info(String.format(ResManager.loadKDString("MRP清理调度：实体[%1$s]清除掉[%2$s]条数据，清理时长%3$s(MS)。", "MRPClearDataTask_1",
				"mmc-mrp-formplugin"), mainEntityType.getDisplayName().toString(), counts,
				System.currentTimeMillis() - startTime));
	}
}
