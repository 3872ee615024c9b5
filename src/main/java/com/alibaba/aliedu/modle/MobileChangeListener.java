package com.alibaba.aliedu.modle;

/**
 * Told when the user profile (mobile number and its visibility) has been reloaded.
 */
public interface MobileChangeListener {
    public void mobileCallback();
}
