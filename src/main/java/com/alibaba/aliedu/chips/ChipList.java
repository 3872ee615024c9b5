package com.alibaba.aliedu.chips;

import java.util.ArrayList;

/**
 * 收件人面板中已确认的收件人列表，按添加顺序保存。
 */
public class ChipList extends ArrayList<RecipientEntry> {
}
