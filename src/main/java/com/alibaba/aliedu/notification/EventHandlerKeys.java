/*
 * Event ids for registerEvent; NotificationActivity registers KEY_ZERO.
 */
package com.alibaba.aliedu.notification;

public interface EventHandlerKeys {
    int KEY_ZERO = 0;
    int KEY_ONE = 1;
    int KEY_TWO = 2;
    int KEY_THREE = 3;
    int KEY_FOUR = 4;
}
