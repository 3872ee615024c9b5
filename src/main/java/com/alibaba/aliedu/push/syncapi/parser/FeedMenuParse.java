/*
 * Deserializes a JSON reply into an instance whose data field holds the FeedMenu. The static
 * toObject is the entry point.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.voip.FeedMenu;

public class FeedMenuParse extends BaseJsonParser {

    public FeedMenu data;

    public static FeedMenuParse toObject(String content) {
        // Delegates to the inherited two-argument toObject, with this class as the target type.
        FeedMenuParse result = FeedMenuParse.toObject(content, FeedMenuParse.class);
        return result;
    }

    public FeedMenu getData() {
        return data;
    }

    public void setData(FeedMenu data) {
        this.data = data;
    }
}
