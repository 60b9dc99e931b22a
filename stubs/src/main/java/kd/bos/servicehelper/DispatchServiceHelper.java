// Stand-in for the host platform's micro-service dispatcher (kd.bos): calls the implementation class found by name.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

/**
 * A service {@code IName} (or {@code Name}) of cloud {@code c} and app {@code a} is served by the class
 * {@code kd.c.a.mservice.NameImpl}: the product's own services (mmc/mrp) live in src/main/java, other modules'
 * services are stand-ins under stubs/. The method is found by name and number of arguments.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        String name = serviceName.length() > 1 && serviceName.charAt(0) == 'I'
                && Character.isUpperCase(serviceName.charAt(1)) ? serviceName.substring(1) : serviceName;
        return invoke("kd." + cloudId + "." + appId + ".mservice." + name + "Impl", methodName, paras);
    }

    /** {@code factoryQualifiedName} is the package of the module's service factory, e.g. kd.scmc.pm.servicehelper. */
    public static Object invokeService(String factoryQualifiedName, String appId, String serviceName,
            String methodName, Object... paras) {
        return invoke(factoryQualifiedName + "." + serviceName + "Impl", methodName, paras);
    }

    private static Object invoke(String className, String methodName, Object[] paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("service method not found: " + className + "." + methodName);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service not found: " + className, e);
        }
    }
}
