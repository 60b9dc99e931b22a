package kd.mmc.mrp.framework;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The environment of one MRP run: its calculation log, its custom parameters and its services (one instance of each
 * service per run).
 */
public interface IMRPEnvProvider {

    /** The run's service of this type, created on first use and the same instance afterwards. */
    Object getService(Class<?> type);

    /**
     * Sets or replaces a custom parameter of the run.
     */
    void putCustomParams(String key, String value);

    /** A custom parameter of the run, or null. */
    String getCustomParam(String key);

    /** The calculation log (mrp_caculate_log) the run reports to. */
    DynamicObject getCaculateLog();
}
