// Stand-in for the host platform's bill conversion service (kd.bos): one target record per source record, fields of the same name copied.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        List<DynamicObject> targets = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject src = Store.copyOut(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (src == null) {
                continue;
            }
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            for (String name : src.valueNames()) {
                if (!"id".equals(name)) {
                    target.set(name, src.get(name));
                }
            }
            Store.save(target);
            targets.add(target);
        }
        return new ConvertOperationResult(targets, targets.isEmpty() ? "no source records" : null);
    }
}
