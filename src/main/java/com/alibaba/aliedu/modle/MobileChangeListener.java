package com.alibaba.aliedu.modle;

/**
 * Told when AliEduAccountModel.updateUserProfile has fetched the profile, so a screen can show the
 * account's mobile again. Called on the main thread.
 */
public interface MobileChangeListener {
    void mobileCallback();
}
