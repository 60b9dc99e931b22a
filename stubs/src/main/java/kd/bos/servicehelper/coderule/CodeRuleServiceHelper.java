// Stand-in for the host platform's code rules (kd.bos): the rules are store records; a prefix from the entity and a running number.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public final class CodeRuleServiceHelper {
    private static final Map<String, Integer> LAST = new ConcurrentHashMap<>();

    /**
     * The next number of the entity's code rule for the org, null where no rule is defined. A rule is a bos_coderule
     * record whose bizobject is the entity and whose org is the given org or empty (every org). E.g. mrp_caculate_log
     * gives CACLOG-000001: three letters of each word after the module prefix, then the next free number.
     */
    public static synchronized String getNumber(String entity, DynamicObject obj, Object orgId) {
        if (Store.rows("bos_coderule").stream().noneMatch(r -> entity.equals(r.getString("bizobject"))
                && (Values.isEmptyId(Values.plain(r.get("org"))) || Values.eq(r.get("org"), Values.key(orgId))))) {
            return null;
        }
        String prefix = prefix(entity);
        int last = LAST.computeIfAbsent(entity, e -> highest(e, prefix));
        LAST.put(entity, last + 1);
        return String.format("%s-%06d", prefix, last + 1);
    }

    private static String prefix(String entity) {
        String[] parts = entity.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
            sb.append(parts[i], 0, Math.min(parts.length > 2 ? 3 : 6, parts[i].length()));
        }
        return sb.toString().toUpperCase();
    }

    private static int highest(String entity, String prefix) {
        int max = 0;
        for (DynamicObject row : Store.rows(entity)) {
            String number = row.getString("number");
            if (number != null && number.startsWith(prefix + "-")) {
                try {
                    max = Math.max(max, Integer.parseInt(number.substring(prefix.length() + 1)));
                } catch (NumberFormatException e) {
                    // not one of ours
                }
            }
        }
        return max;
    }
}
