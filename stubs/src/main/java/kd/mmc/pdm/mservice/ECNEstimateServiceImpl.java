// Stand-in for the PDM module's engineering-change estimate service (kd.mmc.pdm): runs pdm_planprogram_eco schemes.
package kd.mmc.pdm.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.mmc.mds.mservice.MdsRunLogs;

public class ECNEstimateServiceImpl {

    /** Estimates the scheme for the plan org: log status A done, B when the scheme is missing or not usable. */
    public String startEcnEstimate(Long planOrgId, Long schemeId, String startDate, String endDate) {
        DynamicObject scheme = Store.copyOut("pdm_planprogram_eco", schemeId);
        boolean ok = scheme != null && MdsRunLogs.usable(scheme);
        return MdsRunLogs.record("pdm_ecnestimatelog", "ECN", "ECN estimate " + (scheme == null ? schemeId
                : scheme.getString("number")) + " org " + planOrgId, ok ? "A" : "B", ok ? "" : "生效方案不可用")
                .getString("number");
    }

    /** A done, B/C failed; "" for an unknown log. */
    public String getEcnEstimateLogStatus(String logNumber) {
        return MdsRunLogs.status("pdm_ecnestimatelog", logNumber);
    }
}
