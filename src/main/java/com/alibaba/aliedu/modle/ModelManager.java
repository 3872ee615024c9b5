package com.alibaba.aliedu.modle;

import android.content.Context;

/**
 * Entry point to the app's data models. There is one per process; the account model it hands out
 * is the AliEduAccountModel singleton.
 */
public class ModelManager {

    private static ModelManager instance;

    private ModelManager() {
    }

    /**
     * The context is not kept: the account model reads the application through Email.instance.
     */
    public static synchronized ModelManager getInstance(Context context) {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    public AliEduAccountModel getAccountModel() {
        return AliEduAccountModel.getInstance();
    }

    /**
     * Told once a model has finished loading its data, e.g. after a role change.
     */
    public interface LoadFinishedCallback {
        void onLoadFinshed();
    }
}
