// Stand-in for the host platform's bill conversion service (kd.bos): makes target bills by a conversion rule (botp_convertrule).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    /**
     * One target record per selected source record of the rule's source and target (a botp_convertrule record: source,
     * target, entryentity rows sourcefield -> targetfield). Only the rule's mappings fill the target: a head field to
     * the head; "entry.field" -> "entry.field" gives the target entry one row per source entry row. The targets are
     * saved, so that they can be shown by their ids (the platform keeps them in page caches until the user saves).
     */
    public static ConvertOperationResult push(PushArgs args) {
        DynamicObject rule = Store.copyOut("botp_convertrule", Long.valueOf(args.getRuleId()));
        if (rule == null || !args.getSourceEntityNumber().equals(rule.getString("source"))
                || !args.getTargetEntityNumber().equals(rule.getString("target"))) {
            return new ConvertOperationResult(new ArrayList<>(), "no conversion rule " + args.getRuleId() + " from "
                    + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject src = Store.copyOut(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (src == null) {
                continue;
            }
            DynamicObject target = new DynamicObject(EntityMetadataCache.typeOf(args.getTargetEntityNumber()));
            for (DynamicObject map : rule.getDynamicObjectCollection("entryentity")) {
                String from = map.getString("sourcefield");
                String to = map.getString("targetfield");
                int dot = to.indexOf('.');
                if (dot < 0) {
                    target.set(to, src.get(from));
                    continue;
                }
                int srcDot = from.indexOf('.');
                DynamicObjectCollection srcRows = src.getDynamicObjectCollection(from.substring(0, srcDot));
                DynamicObjectCollection rows = target.getDynamicObjectCollection(to.substring(0, dot));
                for (int i = 0; i < srcRows.size(); i++) {
                    (i < rows.size() ? rows.get(i) : rows.addNew()).set(to.substring(dot + 1),
                            srcRows.get(i).get(from.substring(srcDot + 1)));
                }
            }
            Store.save(target);
            targets.add(target);
        }
        return new ConvertOperationResult(targets, targets.isEmpty() ? "no source records" : null);
    }
}
