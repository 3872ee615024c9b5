/*
 * Response entity that adds one integer VoIP status to the common response fields. The value is
 * stored and returned as is.
 */
package com.alibaba.aliedu.push.syncapi.entity.voip;

import com.alibaba.aliedu.push.syncapi.entity.CommonBaseResponseEntity;

public class VoipStatusResponseEntity extends CommonBaseResponseEntity {
    private int voipStatus;

    public int getVoipStatus() {
        return voipStatus;
    }

    public void setVoipStatus(int voipStatus) {
        this.voipStatus = voipStatus;
    }
}
