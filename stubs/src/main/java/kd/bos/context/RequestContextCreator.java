// Stand-in for the host platform's context factory (kd.bos): a copy of the current context for a worker thread.
package kd.bos.context;

public final class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
