/*
 * Holds the per-run state of an environment: the calculation log, string parameters, and services
 * cached by class. Services are created reflectively on first request.
 */
package kd.mmc.mrp.framework;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The service registry and parameters every run environment shares; a service has a constructor taking the env. */
public abstract class AbstractMRPEnv implements IMRPEnvProvider {
    private final DynamicObject caculateLog;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, String> customParams = new HashMap<>();

    protected AbstractMRPEnv(DynamicObject caculateLog) {
        this.caculateLog = caculateLog;
    }

    @Override
    public synchronized Object getService(Class<?> type) {
        // Synchronized, so concurrent first requests for one type build a single instance.
        return services.computeIfAbsent(type, this::createService);
    }

    private Object createService(Class<?> type) {
        try {
            // The service class needs a public constructor taking exactly IMRPEnvProvider. A
            // missing constructor, an abstract class, or an exception thrown inside the
            // constructor all surface as IllegalStateException.
            Constructor<?> ctor = type.getConstructor(IMRPEnvProvider.class);
            return ctor.newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no MRP service " + type.getName(), e);
        }
    }

    @Override
    public void putCustomParams(String key, String value) {
        customParams.put(key, value);
    }

    @Override
    public String getCustomParam(String key) {
        return customParams.get(key);
    }

    @Override
    public DynamicObject getCaculateLog() {
        return caculateLog;
    }
}
