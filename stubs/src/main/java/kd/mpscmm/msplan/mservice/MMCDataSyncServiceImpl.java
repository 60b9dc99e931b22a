// Stand-in for the planning module's data-sync service (kd.mpscmm.msplan): synchronizes msplan_dataversion records.
package kd.mpscmm.msplan.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** A sync finishes at once; the version's syncstatus is its state: A syncing, S synchronized, F failed. */
public class MMCDataSyncServiceImpl {

    /** Synchronizes the version: {ok: true}, or {ok: false, em: reason} for a missing or disabled version. */
    public Map<String, Object> addDataVersion(Long versionId) {
        Map<String, Object> ret = new HashMap<>();
        DynamicObject version = Store.copyOut("msplan_dataversion", versionId);
        if (version == null || "0".equals(version.getString("enable"))) {
            ret.put("ok", false);
            ret.put("em", "数据版本不存在或已禁用：" + versionId);
            return ret;
        }
        version.set("syncstatus", "S");
        version.set("synctime", new Date());
        Store.save(version);
        Host.out("[msplan_dataversion] " + version.getString("number") + " synchronized");
        ret.put("ok", true);
        return ret;
    }

    /** {desc: {status}}: the version's sync state (S when it was never synchronized, F when it does not exist). */
    public Map<String, Object> queryDataSyncActionStatus(Long versionId) {
        DynamicObject version = Store.copyOut("msplan_dataversion", versionId);
        String status = version == null ? "F" : version.getString("syncstatus");
        Map<String, Object> desc = new HashMap<>();
        desc.put("status", status == null || status.isEmpty() ? "S" : status);
        Map<String, Object> ret = new HashMap<>();
        ret.put("desc", desc);
        return ret;
    }
}
