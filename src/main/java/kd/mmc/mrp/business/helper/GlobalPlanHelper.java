package kd.mmc.mrp.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Checks the global plan form and the run tasks make before a run. */
public final class GlobalPlanHelper {

    private GlobalPlanHelper() {
    }

    /** A calculation of the plan program is still running: one of its logs is at calculatestatus D. */
    public static boolean isExistMRPRunning(Long planProgramId) {
        // Any log of the program at status D counts, whichever log it is.
        return QueryServiceHelper.exists("mrp_caculate_log", new QFilter[]{new QFilter("plangram", "=", planProgramId),
                new QFilter("calculatestatus", "=", "D")});
    }

    /** The record exists. */
    public static boolean isExistF7Value(String entity, Object pk) {
        // Checks existence only; status and enable are not checked, unlike isEnableF7Value.
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The record exists, is audited (status C) and enabled (enable 1). */
    public static boolean isEnableF7Value(String entity, Long pk) {
        // All three conditions must hold on the same record.
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", pk),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }
}
