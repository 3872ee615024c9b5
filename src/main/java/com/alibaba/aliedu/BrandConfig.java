package com.alibaba.aliedu;

import android.content.Context;

import com.alibaba.aliedu.activity.setup.ProviderUtil;

/**
 * What a branded build changes in the account setup: the mail providers it sets up itself (looked
 * up before the bundled provider lists) and the alternate title of the mail push setup screen.
 * This build carries no brand, so it adds no providers and keeps the plain title.
 */
public class BrandConfig {

    private static BrandConfig sInstance;

    private BrandConfig() {
    }

    public static synchronized BrandConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BrandConfig();
        }
        return sInstance;
    }

    /**
     * The brand's own settings for the mail domain, or null to use the bundled lists.
     */
    public ProviderUtil.ProviderInfo getProvider(String domain) {
        return null;
    }

    public boolean useAlternateTitle() {
        return false;
    }
}
