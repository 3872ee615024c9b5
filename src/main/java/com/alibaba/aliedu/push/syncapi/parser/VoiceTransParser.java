/*
 * Holds the decoded result of a voice transcription request: parser restores the JSON onto this
 * instance, filling the string fields of data alongside the inherited resultCode and resultMsg.
 */
package com.alibaba.aliedu.push.syncapi.parser;

public class VoiceTransParser extends BaseJsonParser {

    public Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        public String uid;
        
        public String ret;
        
        public String version;
        
        public String finish;
        
        public String asr_ret;
        
        public String status;
    }
    
    public void restoreObject(String json) {
        VoiceTransParser parser = toObject(json, VoiceTransParser.class);
        data = parser.data;
        resultCode = parser.resultCode;
        resultMsg = parser.resultMsg;
    }

    /**
     * Only delegates to restoreObject; callers read getData afterwards.
     */
    public void parser(String jsonString) {
        restoreObject(jsonString);
    }
    
}
