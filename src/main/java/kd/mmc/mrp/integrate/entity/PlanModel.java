package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * The plan program of a run as the run sees it: its plan orgs (orgentryentity: entrydemandorg, entryinvstrategy;
 * with the log's calculation scope set, only the rows of that entryplanscope),
 * the demand registers (entryentity: resourceregister, entryismrpoperat) and supply registers (scentryentity:
 * resourceregisters, entryisscmrpoperat) that take part, the plan date and the horizon (planoutlook days).
 */
public class PlanModel {
    private final IMRPEnvProvider env;
    private boolean inited;
    private DynamicObject program;
    private final Map<Long, Long> orgInvStrategies = new LinkedHashMap<>();
    private final HashSet<String> enabledRequires = new HashSet<>();
    private final Set<String> enabledSupplys = new HashSet<>();
    private Date planDate;
    private int planOutlook;
    private boolean allowDateInPast;

    public PlanModel(IMRPEnvProvider env) {
        this.env = env;
    }

    /** The plan type label from the program's flags: "MRP", "MPS", "再订货点" joined with "/". */
    public static String getPlanType(DynamicObject planProgram) {
        List<String> parts = new ArrayList<>(3);
        if (planProgram.getBoolean("ismrp")) {
            parts.add("MRP");
        }
        if (planProgram.getBoolean("ismps")) {
            parts.add("MPS");
        }
        if (planProgram.getBoolean("isreorderpoint")) {
            parts.add(ResManager.loadKDString("再订货点", "PlanModel_0", "mmc-mrp-common"));
        }
        // Gives "MRP/MPS" when only ismrp and ismps are set, and an empty string when no flag is
        // set.
        return String.join("/", parts);
    }

    /** Loads the data once per run; later calls keep what was loaded (and changed) before. */
    public void init() {
        if (inited) {
            return;
        }
        inited = true;
        DynamicObject log = env.getCaculateLog();
        // A blank plangramentity falls back to mrp_planprogram.
        String entity = StringUtils.isBlank(log.getString("plangramentity")) ? "mrp_planprogram"
                : log.getString("plangramentity");
        program = BusinessDataServiceHelper.loadSingle(log.getLong("plangram"), entity);
        // A planscope of 0 takes every org row.
        long planScope = log.getLong("planscope");
        for (DynamicObject row : program.getDynamicObjectCollection("orgentryentity")) {
            // Rows without a demand org are skipped. A repeated org keeps its first position but
            // takes the strategy of its later row.
            if (row.getDynamicObject("entrydemandorg") != null
                    && (planScope == 0L || planScope == row.getLong("entryplanscope.id"))) {
                DynamicObject strategy = row.getDynamicObject("entryinvstrategy");
                orgInvStrategies.put(row.getDynamicObject("entrydemandorg").getLong("id"),
                        strategy == null ? 0L : strategy.getLong("id"));
            }
        }
        for (DynamicObject row : program.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("entryismrpoperat") && row.getDynamicObject("resourceregister") != null) {
                // Register ids are kept as text.
                enabledRequires.add(row.getString("resourceregister.id"));
            }
        }
        for (DynamicObject row : program.getDynamicObjectCollection("scentryentity")) {
            if (row.getBoolean("entryisscmrpoperat") && row.getDynamicObject("resourceregisters") != null) {
                enabledSupplys.add(row.getString("resourceregisters.id"));
            }
        }
        // Truncated to 00:00; the current day when the log has no plan date.
        planDate = OrgBasedCalendarModel.dayOf(log.getDate("plandate") == null ? new Date() : log.getDate("plandate"));
        planOutlook = program.getInt("planoutlook");
        allowDateInPast = log.getBoolean("isallowdateinpast");
    }

    public DynamicObject getProgram() {
        return program;
    }

    /** The plan orgs and the id of each one's inventory strategy (0 when it has none). */
    public Map<Long, Long> getOrgInvStrategies() {
        return orgInvStrategies;
    }

    /** Ids of the demand registers taking part. */
    public HashSet<String> getEnabledRequires() {
        return enabledRequires;
    }

    /** Ids of the supply registers taking part. */
    public Set<String> getEnabledSupplys() {
        return enabledSupplys;
    }

    public Date getPlanDate() {
        return planDate;
    }

    /** The last day of the horizon: plan date + outlook days, but not past the end of the org's calendar. */
    public Date getEndDate(OrgBasedCalendarModel calendar) {
        // init must have run first, since planDate is set there.
        Calendar c = Calendar.getInstance();
        c.setTime(planDate);
        // A plan date of 1 March with an outlook of 30 gives 31 March. A negative outlook moves
        // the end back.
        c.add(Calendar.DATE, planOutlook);
        Date end = c.getTime();
        // A null or empty calendar leaves the horizon uncapped.
        if (calendar != null && !calendar.isEmpty() && end.after(calendar.getMaxDate().getDate().getTime())) {
            end = calendar.getMaxDate().getDate().getTime();
        }
        return end;
    }

    public boolean isAllowDateInPast() {
        return allowDateInPast;
    }
}
