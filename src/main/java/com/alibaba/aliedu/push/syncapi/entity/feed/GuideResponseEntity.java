/*
 * Response holder for the guide call; the item list has no default, so it stays null until
 * setGuideItems is called.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;

import java.util.List;

public class GuideResponseEntity extends BaseResponseEntity{
    private List<GuideItem> guideItems;

    public List<GuideItem> getGuideItems() {
        return guideItems;
    }

    public void setGuideItems(List<GuideItem> guideItems) {
        this.guideItems = guideItems;
    }
}
