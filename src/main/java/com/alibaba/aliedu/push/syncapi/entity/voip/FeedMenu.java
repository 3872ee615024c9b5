/*
 * Holds the menu item list that FeedMenuParse deserializes into its data field.
 */
package com.alibaba.aliedu.push.syncapi.entity.voip;

import java.util.ArrayList;

/**
 * 导航栏信息实体
 */
public class FeedMenu {

    public ArrayList<FeedMenuItem> menu;
}
