// Stand-in for the Google Mobile Ads SDK class of the same name: no ad is ever loaded.
package com.google.android.gms.ads;

/**
 * Ad events, every one empty unless overridden; the stand-in only ever calls onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
