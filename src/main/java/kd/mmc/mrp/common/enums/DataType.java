package kd.mmc.mrp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Data type of a purchase-forecast entry row: every material has one row of each type.
 */
public enum DataType {
    /** quantities computed by the MRP run */
    SYSOUTPUT("A"),
    /** quantities to release to purchasing, adjustable by import */
    PUBLISH("B");

    private final String value;

    DataType(String value) {
        // The letter is what rows store, so it must not change.
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name is localised, so it differs by the user's language.
     */
    public String getName() {
        return this == SYSOUTPUT
                ? ResManager.loadKDString("系统输出", "DataType_0", "mmc-mrp-common")
                : ResManager.loadKDString("发布数量", "DataType_1", "mmc-mrp-common");
    }

    /**
     * @return the type whose display name is {@code name}, or null
     */
    public static DataType fromName(String name) {
        for (DataType type : values()) {
            // This compares the localised display name. A name in another language, or null,
            // matches nothing and gives null.
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
