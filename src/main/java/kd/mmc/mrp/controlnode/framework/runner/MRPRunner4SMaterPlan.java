package kd.mmc.mrp.controlnode.framework.runner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

/**
 * The global MRP run limited to chosen materials (the material-selection plan): only the demands of those materials
 * are planned, down their BOMs; supplies, stock and the unreleased planned orders it replaces are those of the
 * chosen materials and their components. With plan scopes, a chosen material listed for some demand org takes only
 * the demands of the scopes listed for it under the demand's org.
 */
public class MRPRunner4SMaterPlan extends MRPRunner4Config {
    private final Set<Long> materials = new HashSet<>();
    private final Map<String, Map<String, Set<String>>> org2Material2Scopes;
    /**
     * The chosen materials plus every component reached through their BOMs.
     */
    private final Set<Long> planned = new HashSet<>();

    /**
     * @param materialIds the chosen materials (groups already expanded)
     * @param demandOrg2Material2PlanScopes demand org id -> material id -> plan scope ids (empty without scopes)
     * @param isSingleCalc centralized calculation; this process computes the whole run either way
     */
    public MRPRunner4SMaterPlan(Set<String> materialIds, Map<String, Map<String, Set<String>>> demandOrg2Material2PlanScopes,
            boolean isSingleCalc) {
        for (String id : materialIds) {
            materials.add(Long.valueOf(id));
        }
        this.org2Material2Scopes = demandOrg2Material2PlanScopes;
    }

    @Override
    protected void execute(IMRPEnvProvider env) {
        CacheDatas cache = (CacheDatas) env.getService(CacheDatas.class);
        // Boms and stocks are read from the cache only after this.
        cache.init();
        planned.addAll(materials);
        boolean more = true;
        // The loop repeats until a pass adds nothing, so components at any depth are reached
        // whatever the map order. The set only grows, so a BOM loop still ends.
        while (more) {
            more = false;
            for (Map.Entry<String, List<Object[]>> bom : cache.getBoms().entrySet()) {
                if (planned.contains(materialOf(bom.getKey()))) {
                    for (Object[] comp : bom.getValue()) {
                        more |= planned.add((Long) comp[0]);
                    }
                }
            }
        }
        // Stock of other materials is removed before the netting runs.
        cache.getStocks().keySet().removeIf(key -> !planned.contains(materialOf(key)));
        super.execute(env);
    }

    @Override
    protected QFilter[] replacedPlanOrders(long programId) {
        QFilter[] all = super.replacedPlanOrders(programId);
        QFilter[] filters = Arrays.copyOf(all, all.length + 1);
        // Only planned orders of planned materials are replaced.
        filters[all.length] = new QFilter("materiel", "in", planned);
        return filters;
    }

    @Override
    protected boolean takesPart(String type, long org, long material, Map<String, Object> row) {
        // Supplies and other non-demand rows count for any planned material, components included.
        if (!"D".equals(type)) {
            return planned.contains(material);
        }
        if (!materials.contains(material)) {
            return false;
        }
        String mid = String.valueOf(material);
        // A material listed under no org takes all its demands.
        if (org2Material2Scopes.values().stream().noneMatch(m -> m.containsKey(mid))) {
            return true;
        }
        // A material listed elsewhere but not under this org takes no demand here.
        Set<String> scopes = org2Material2Scopes.getOrDefault(String.valueOf(org), Map.of()).get(mid);
        return scopes != null && scopes.contains(String.valueOf(toLong(row.get(RequireField.PLANSCOPE.getName()))));
    }
}
