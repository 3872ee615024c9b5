package com.alibaba.aliedu;

/**
 * A home tab that can reload what it shows when the home screen asks (e.g. on a tab reselect).
 */
public interface IRefresh {
    void refresh();
}
