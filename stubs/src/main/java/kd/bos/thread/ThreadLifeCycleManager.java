// Stand-in for the host platform's thread life-cycle wrapper (kd.bos).
package kd.bos.thread;

public class ThreadLifeCycleManager {
    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }
}
