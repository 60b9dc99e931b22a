package kd.mmc.mrp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The preset-data items of the MRP initialisation list; mrp_initdata.inittype holds the constant's name.
 */
public enum InitContextEnum {
    /** Business schemes, algorithm registrations and calc-plan configs of the MRP run types. */
    AlgoModule,
    /** The same for the kit-analysis run type. */
    QTAlgoModule,
    /** The gross-demand definition of the org. */
    GrossDemand,
    /** Manufacturing strategy: listed, never initialised. */
    MTOStrategy;

    /**
     * The constant's name() is what mrp_initdata.inittype stores, so renaming a constant breaks
     * stored rows.
     */
    public String getName() {
        switch (this) {
            case AlgoModule:
                return ResManager.loadKDString("算法模型", "InitContextEnum_0", "mmc-mrp-common");
            case QTAlgoModule:
                return ResManager.loadKDString("齐套分析算法模型", "InitContextEnum_1", "mmc-mrp-common");
            case GrossDemand:
                return ResManager.loadKDString("毛需求定义", "InitContextEnum_2", "mmc-mrp-common");
            // This covers MTOStrategy. Any constant added later without its own case also gets
            // this name.
            default:
                return ResManager.loadKDString("制造策略", "InitContextEnum_3", "mmc-mrp-common");
        }
    }

    /** The constant named by an inittype value, or null. */
    public static InitContextEnum fromName(String name) {
        for (InitContextEnum item : values()) {
            // Matching ignores case, so "algomodule" gives AlgoModule. Null or an unknown value
            // gives null.
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }
}
