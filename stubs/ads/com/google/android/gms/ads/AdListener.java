/*
 * Stand-in for the Google Mobile Ads listener: an ad service that is not rebuilt here.
 * No ad ever loads or closes, so nothing calls these.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
