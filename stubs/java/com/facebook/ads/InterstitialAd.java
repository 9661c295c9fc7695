// Stand-in for Facebook Audience Network's InterstitialAd (no ad network here): never loads, so it never shows and no callback fires.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        // Always false, unlike Audience Network after a load.
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
