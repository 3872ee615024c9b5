package com.alibaba.aliedu.connect;

/**
 * Runs one account API request of AliEduHttpUtils.execute off the caller's thread; the task itself
 * calls the AliEduHttpResult back, on that worker thread.
 */
public class AliEduHttpProxy {

    /**
     * The blocking request and its callback.
     */
    public interface ProxyTask {
        void execute();
    }

    private final int requestType;

    /**
     * The callback is the one the tasks call; the proxy only names its thread after the type.
     */
    public AliEduHttpProxy(int requestType, AliEduHttpResult callback) {
        this.requestType = requestType;
    }

    public void start(final ProxyTask task) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, "AliEduHttp-" + requestType);
        thread.start();
    }
}
