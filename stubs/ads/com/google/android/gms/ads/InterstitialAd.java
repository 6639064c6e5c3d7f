// Stand-in for the Google Mobile Ads SDK class of the same name: no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads.
 */
public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /**
     * The stand-in asks no ad unit for anything, so the id is not kept.
     */
    public void setAdUnitId(String id) {
    }

    /**
     * Tells the listener, when one is set, that no ad was found.
     */
    public void loadAd(AdRequest request) {
        if(this.listener != null) {
            this.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void setAdListener(AdListener adListener) {
        this.listener = adListener;
    }

    /**
     * Whether an ad is loaded: never.
     */
    public boolean isLoaded() {
        // Always false; the SDK returns true after a successful load.
        return false;
    }

    /**
     * Shows the loaded ad; there never is one, so this does nothing.
     */
    public void show() {
    }
}
