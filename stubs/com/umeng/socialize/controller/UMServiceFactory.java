/*
 * A stand-in for the Umeng share SDK (com.umeng.socialize, a closed SDK not on Maven Central),
 * not its code: only what view.SharePopup calls. There is no share platform here.
 */
package com.umeng.socialize.controller;

/** Hands out the share service for a descriptor (one per descriptor). */
public class UMServiceFactory {

    private static final java.util.Map<String, UMSocialService> services =
            new java.util.HashMap<String, UMSocialService>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = services.get(descriptor);
        if (service == null) {
            service = new UMSocialService();
            services.put(descriptor, service);
        }
        return service;
    }
}
