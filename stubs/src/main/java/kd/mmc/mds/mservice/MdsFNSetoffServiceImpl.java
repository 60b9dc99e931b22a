// Stand-in for the demand-management module's forecast set-off service (kd.mmc.mds): runs mds_setofftool schemes.
package kd.mmc.mds.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MdsFNSetoffServiceImpl {

    /**
     * Sets off the forecasts of the schemes (ids) for the data version; returns the mds_setofflog id, 0 when no
     * scheme exists. Status 1 done, 0 failed (a scheme not audited or disabled).
     */
    public Long runSetOff2(List<Long> schemeIds, Long dataVersionId) {
        List<String> numbers = new ArrayList<>();
        List<String> unusable = new ArrayList<>();
        for (Long id : schemeIds) {
            DynamicObject scheme = Store.copyOut("mds_setofftool", id);
            if (scheme != null) {
                numbers.add(scheme.getString("number"));
                if (!MdsRunLogs.usable(scheme)) {
                    unusable.add(scheme.getString("number"));
                }
            }
        }
        if (numbers.isEmpty()) {
            return 0L;
        }
        return (Long) MdsRunLogs.record("mds_setofflog", "SOL", "forecast set-off " + numbers + " version "
                + dataVersionId, unusable.isEmpty() ? 1L : 0L, unusable.isEmpty() ? "" : "冲减方案不可用：" + unusable)
                .getPkValue();
    }

    /** 2 and more running, 1 done, 0 failed (also for an unknown log). */
    public Long getStatus(Long logId) {
        DynamicObject log = Store.copyOut("mds_setofflog", logId);
        return log == null ? 0L : log.getLong("status");
    }

    public String loadLog(Long logId) {
        DynamicObject log = Store.copyOut("mds_setofflog", logId);
        return log == null ? "" : log.getString("log");
    }
}
