package com.alibaba.aliedu.connect;

import java.util.Map;

/**
 * AliEduHttpUtils.execute的结果回调：onError gets the network error code (net_error_key: 1
 * timeout, 2 no connection, 3 other I/O error), onSuccess the request type and the reply map.
 */
public interface AliEduHttpResult {

    void onSuccess(int requestType, Map<String, Object> result);

    void onError(int errorCode);
}
