/*
 * A read-only pair of texts that one suggestion row displays.
 */
package com.alibaba.aliedu.chips;

/**
 * 收件人输入框联想列表中的一行：标题是显示名，副标题是地址。
 */
public interface ChipItem {

    CharSequence getTitle();

    CharSequence getSubtitle();
}
