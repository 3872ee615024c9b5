/*
 * Holds the decoded content of one push message. setJSONContent takes the raw content and a
 * message type. Type 9 is read as a plain integer heartbeat. Any other type is parsed with
 * fastjson into a Map to read its "type" string, and then parsed again in full into the one holder
 * class that string selects. Any parse failure is caught and logged with the content, which leaves
 * the holders null. setExecption records a failure and sets status 12.
 */
package com.alibaba.aliedu.push.syncapi.entity.ping;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.PushPingService;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PingResponseEntity extends BaseResponseEntity {
    /**
     * Set only through setExecption; parse errors in setJSONContent are logged, not stored here.
     */
    public Exception execption;
    public static final int TYPE_NEW_MAIL = 600;
    /**
     * These codes are compared as decimal strings against the JSON "type" value, so "800" selects
     * PushData, "900" VoipData, "920" RelationData and "910" SystemMsg.
     */
    public static final int TYPE_INCREMENT = 800;
    public static final int TYPE_VOIP = 900;
    public static final int TYPE_SYSTEM_MSG = 910;
    public static final int TYPE_RELATION_CHANGE = 920;
    public PushData pushData;
    public VoipData voipData;
    public RelationData relationData;
    public SystemMsg systemMsg;
    public int heartBeatTime;
    public String type;

    public List<ChangedFolder> getChangedFolders() {
        // Null unless a type "800" message was parsed.
        if (pushData == null) {
            return null;
        }
        return pushData.data.folders;
    }

    public VoipData getVoipData() {
        return voipData;
    }

    public RelationData getRelationData() {
        return relationData;
    }

    public SystemMsg getSystemMsg() {
        return systemMsg;
    }

    public void setJSONContent(String contentStr, int msgType) {
        try {
            // message type 9 carries the heartbeat interval
            if (msgType == 9) {
                // Text that is not a number throws NumberFormatException, which the catch logs;
                // heartBeatTime then keeps its previous value.
                heartBeatTime = Integer.valueOf(contentStr);
            } else {
                Map m = JSON.parseObject(contentStr, Map.class);
                // The cast requires "type" to be a JSON string. A numeric 800 would throw
                // ClassCastException and be logged instead of matched.
                type = (String) m.get("type");
                // A type that matches none of the codes leaves type set but every holder null.
                if ((TYPE_INCREMENT + "").equals(type)) {
                    pushData = JSON.parseObject(contentStr, PushData.class);
                } else if ((TYPE_VOIP + "").equals(type)) {
                    voipData = JSON.parseObject(contentStr, VoipData.class);
                } else if ((TYPE_RELATION_CHANGE + "").equals(type)) {
                    relationData = JSON.parseObject(contentStr, RelationData.class);
                } else if ((TYPE_SYSTEM_MSG + "").equals(type)) {
                    systemMsg = JSON.parseObject(contentStr, SystemMsg.class);
                }
            }
        } catch (Exception execption) {
            // If the second parse fails, type has already been assigned and stays set.
            PushPingService.log("Execption setJSONContent, content:" + contentStr);
        }
    }

    /**
     * Returns this so that a failed response can be built and returned in one expression.
     */
    public PingResponseEntity setExecption(Exception execption) {
        this.execption = execption;
        this.status = 12;
        return this;
    }

    public Exception getExecption() {
        return execption;
    }

    /**
     * Expected shape: type "800" with data.folders as a list of {folderType, folderId}.
     */
    public static class PushData {
        public String type;
        public DataContent data;
    }

    public static class DataContent {
        public List<ChangedFolder> folders = new ArrayList<ChangedFolder>();
    }

    public static class ChangedFolder {
        public String folderType;
        public long folderId;
    }

    public static class VoipData {
        public String type; // 900
        public VoipInternalData data;
    }

    public static class VoipInternalData {
        public String c;
        public String u;
        public String v;
    }

    public static class RelationData {
        public String type; // 920
        /**
         * Both data and body use the same class; the JSON fills whichever key it actually carries.
         */
        public RelationBody data;
        public RelationBody body;
    }

    public static class RelationBody {
        public String type;
        public String domainId;
        public String userId;
        public String roleId;
        public String teamId;
    }

    public static class SystemMsg {
        public String type; // 910
        public SystemData data;
    }

    public static class SystemData {
        public String body;
        public String type;
        public String upgradeDesc;
        public String upgradeWay;
        public String url;
        public String version;
    }
}
