// Stand-in for the host platform's runnable that carries the request context into a thread (kd.bos).
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable runnable;

    /**
     * Drops the context, which the platform's class sets for the running thread.
     */
    public RequestContextRunnable(Runnable runnable, RequestContext context) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
