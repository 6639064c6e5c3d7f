// Stand-in for the Google Mobile Ads SDK class of the same name: no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * SDK start-up; the stand-in has nothing to start.
 */
public class MobileAds {
    private MobileAds() {
    }

    /**
     * Ignores both arguments, unlike the SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
