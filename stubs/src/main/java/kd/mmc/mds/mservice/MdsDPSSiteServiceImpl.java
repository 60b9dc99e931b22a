// Stand-in for the demand-management module's DPS site service (kd.mmc.mds): runs mds_siteschemedef schemes.
package kd.mmc.mds.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class MdsDPSSiteServiceImpl {

    /** Runs the schemes (numbers joined with ",") for the data version; "" when none exists, else the log number. */
    public String runDPSSiteByDataVersion(String schemeNumbers, Long dataVersionId) {
        List<String> found = new ArrayList<>();
        boolean ok = true;
        List<DynamicObject> schemes = Store.rows("mds_siteschemedef");
        for (String number : schemeNumbers.split(",")) {
            for (DynamicObject scheme : schemes) {
                if (Values.eq(scheme.get("number"), number.trim())) {
                    found.add(number.trim());
                    ok &= MdsRunLogs.usable(scheme);
                }
            }
        }
        if (found.isEmpty()) {
            return "";
        }
        return MdsRunLogs.record("mds_dpssitelog", "DPS", "DPS site " + found + " version " + dataVersionId,
                ok ? "C" : "E", ok ? "" : "DPS Site方案不可用").getString("number");
    }

    /** B running, C done, D/E failed; "" for an unknown log. */
    public String getStatus(String logNumber) {
        return MdsRunLogs.status("mds_dpssitelog", logNumber);
    }
}
