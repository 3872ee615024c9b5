package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

/** 更新响应中文件夹条目的解析类 */
public class UpdateFolderItem extends UpdateItem {
}
