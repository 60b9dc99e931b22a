// Stand-in for the host platform's result of a push (kd.bos): the target records made, one report row per record.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<DynamicObject> targets;
    private final String message;

    public ConvertOperationResult(List<DynamicObject> targets, String message) {
        this.targets = targets;
        this.message = message;
    }

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    /** One page id per target record; a target record is shown from it. */
    public List<String> getCachePageIds() {
        List<String> ids = new ArrayList<>();
        for (DynamicObject t : targets) {
            ids.add(String.valueOf(t.getPkValue()));
        }
        return ids;
    }

    public DynamicObjectCollection getBillReports() {
        DynamicObjectCollection reports = new DynamicObjectCollection();
        reports.addAll(targets);
        return reports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        return new ArrayList<>(targets);
    }
}
