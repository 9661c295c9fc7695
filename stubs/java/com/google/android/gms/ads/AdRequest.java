// Stand-in for AdMob's AdRequest (no ad network here): a request that is never sent.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdRequest {
    private AdRequest() {
    }

    /** No device is registered as an ad test device. */
    public boolean isTestDevice(Context context) {
        // Always false whatever addTestDevice was given, unlike AdMob.
        return false;
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
