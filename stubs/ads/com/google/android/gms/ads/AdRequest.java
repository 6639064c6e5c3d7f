// Stand-in for the Google Mobile Ads SDK class of the same name: no ad is ever loaded.
package com.google.android.gms.ads;

/**
 * An ad request; it carries nothing, as the stand-in never asks anyone for an ad.
 */
public class AdRequest {
    /** The SDK's error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        /**
         * The SDK's Builder also has targeting setters.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
