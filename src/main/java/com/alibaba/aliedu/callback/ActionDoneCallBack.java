/*
 * Declares a one-method callback through which a finished operation reports an integer result code
 * to its caller.
 */
package com.alibaba.aliedu.callback;

public interface ActionDoneCallBack {
    int RESULT_NONE = 0;
    int RESULT_UNKNOWN = 0;

    /** 操作结束后给调用方的回调接口 */
    public void onActionDone(int result);
}
