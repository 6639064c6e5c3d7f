// Stand-in for the Google Mobile Ads SDK class of the same name: no ad is ever loaded.
package com.google.android.gms.ads;

/**
 * Ad events, every one empty unless overridden. a, H, e, c and d keep the obfuscated names the app
 * overrides; the stand-in only ever calls onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }

    public void H() {
    }

    public void e() {
    }

    public void c() {
    }

    public void d() {
    }
}
