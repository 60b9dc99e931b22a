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
    private ConvertServiceHelper() {
    }

    /**
     * One target record per selected source record of the rule's source and target (a botp_convertrule record: source,
     * target, entryentity rows sourcefield -> targetfield). Head fields and entry rows are copied by name (entry rows as
     * new rows), then the rule's mappings apply; "entry.field" maps within each entry row, a head field to the head.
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
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            copy(src, target);
            for (DynamicObject map : rule.getDynamicObjectCollection("entryentity")) {
                String from = map.getString("sourcefield");
                String to = map.getString("targetfield");
                if (to.contains(".")) {
                    String entry = to.substring(0, to.indexOf('.'));
                    DynamicObjectCollection srcRows = src.getDynamicObjectCollection(entry);
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).set(to.substring(entry.length() + 1), srcRows.get(i).get(from.substring(from.indexOf('.') + 1)));
                    }
                } else {
                    target.set(to, src.get(from));
                }
            }
            Store.save(target);
            targets.add(target);
        }
        return new ConvertOperationResult(targets, targets.isEmpty() ? "no source records" : null);
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (String name : from.valueNames()) {
            Object v = from.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    copy(r, rows.addNew());
                }
            } else if (!"id".equals(name)) {
                to.set(name, v);
            }
        }
    }
}
