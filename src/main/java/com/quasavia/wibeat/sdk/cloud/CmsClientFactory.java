/*
 * Each method builds a new CmsClient behind one of its interfaces. The copy method casts its
 * argument, so it accepts only clients this factory created.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.content.Context;

public final class CmsClientFactory {

    private CmsClientFactory() {
    }

    public static SDKCmsClient createSDKCmsClient(Context applicationContext) {
        return new CmsClient(applicationContext);
    }

    public static ApplicationCmsClient createApplicationCmsClient(Context applicationContext) {
        return new CmsClient(applicationContext);
    }

    public static SDKCmsClient copySDKCmsClient(SDKCmsClient client) {
        return new CmsClient((CmsClient) client);
    }
}
