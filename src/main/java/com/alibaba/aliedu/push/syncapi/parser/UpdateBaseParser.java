/*
 * Declares the one parse step each update parser supplies: read the reply JSON, match it to the
 * request and fill the response.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;

public abstract class UpdateBaseParser extends BaseJsonParser {

    public abstract void parse(String json, BaseRequestJsonEntity requestEntity, UpdateBaseResponseEntity response);
    
}
