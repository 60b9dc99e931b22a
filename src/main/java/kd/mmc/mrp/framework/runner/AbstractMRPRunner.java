package kd.mmc.mrp.framework.runner;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The life of a run: it takes its run lock (group mmc.mrp), calculates, and always ends its log at
 * calculatestatus A (done) or B (failed, with the error in errorinfo), with the lock released.
 */
public abstract class AbstractMRPRunner {
    private static final Log LOG = LogFactory.getLog(AbstractMRPRunner.class);
    protected static final String MUTEX_GROUP = "mmc.mrp";
    protected static final String MUTEX_ENTITY = "mrp_planprogram";
    protected static final String MUTEX_OP = "mrprun";

    public void run(IMRPEnvProvider env) {
        DynamicObject log = env.getCaculateLog();
        String lockId = lockId(log);
        DataMutex mutex = MutexFactory.createDataMutex();
        // When another run holds the lock, the log ends at B with this message and execute is
        // never called. Nothing is released, since nothing was taken.
        if (!mutex.require(lockId, MUTEX_GROUP, lockEntity(), MUTEX_OP, false)) {
            finish(log, "B", ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                    "AbstractMRPRunner_0", "mmc-mrp-common"));
            return;
        }
        // B stays unless execute returns normally. An Error passes through finally: the log ends
        // at B with no errorinfo, the lock is released, and the Error propagates.
        String status = "B";
        String error = null;
        try {
            execute(env);
            status = "A";
        } catch (RuntimeException e) {
            LOG.error(e);
            // Falls back to toString when the exception has no message.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // The log is saved at its end status before the lock is released.
            finish(log, status, error);
            mutex.release(lockId, lockEntity(), MUTEX_OP);
        }
    }

    /** The calculation itself. */
    protected abstract void execute(IMRPEnvProvider env);

    /** The entity key the run locks under, in group mmc.mrp. */
    protected String lockEntity() {
        return MUTEX_ENTITY;
    }

    /** The key the run locks under: its planning org (log field createorg), as a plan dispatch's stop releases it. */
    protected String lockId(DynamicObject log) {
        // A log without createorg locks under "0".
        return String.valueOf(toLong(log.get("createorg")));
    }

    private static void finish(DynamicObject log, String status, String error) {
        log.set("calculatestatus", status);
        log.set("enddate", new Date());
        log.set("errorinfo", error);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** The log's plan date; now when it has none. */
    protected static Date planDate(DynamicObject log) {
        return log.getDate("plandate") == null ? new Date() : log.getDate("plandate");
    }

    /** A key value (a number, a referenced record or its text) as a long; 0 for none. */
    protected static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        // Text must be a decimal long. Null and empty text give 0.
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    /** Releases the run lock held under the id. */
    public static void clearMutexByPlanId(String id) {
        // Releases under MUTEX_ENTITY, not lockEntity(), so it matches only the locks of runners
        // that keep the default entity.
        MutexFactory.createDataMutex().release(id, MUTEX_ENTITY, MUTEX_OP);
    }
}
