package kd.mmc.mrp.model.enums;

/**
 * MRP run parameters, kept as mrp_runconfig rows (number = constant name, name = alias, param = value).
 */
public enum EnvCfgItem {
    /** Most demand rows a simulation or select-bill run takes. */
    SIMULATE_MAX_ROW_COUNT("模拟计划最大行数", ConfigItemDataType.VT_INT, 200);

    private final String alias;
    private final ConfigItemDataType valueType;
    /**
     * The int 200 is boxed as an Integer, so readers of the default cast to Integer, not Long.
     * Keep each default the Java type of its valueType.
     */
    private final Object defaultValue;

    EnvCfgItem(String alias, ConfigItemDataType valueType, Object defaultValue) {
        this.alias = alias;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public String getAlias() {
        return alias;
    }

    public ConfigItemDataType getValueType() {
        return valueType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
