// Stand-in for the host platform's logger factory (kd.bos).
package kd.bos.logging;

public final class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
