// Stand-in for the host platform's context factory: a worker thread's context is a copy of the caller's.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
