package kd.mmc.mrp.model.enums;

/**
 * Value type of an MRP run parameter; mrp_runconfig.paramtype holds the constant's name.
 */
public enum ConfigItemDataType {
    /**
     * VT_INT is the text mrp_runconfig.paramtype holds for an integer parameter.
     */
    VT_INT
}
