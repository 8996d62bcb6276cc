/*
 * Ad listener whose only job is to write each Google Mobile Ads callback to the Android debug log
 * under its own tag.
 */
package com.velvavan.ninjame.util;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class MPAdListener extends AdListener {
    private final static String TAG = "MPAdListener";

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d(TAG, "onAdFailedToLoad: errorCode=" + errorCode);
    }

    @Override
    public void onAdOpened() {
        Log.d(TAG, "onAdOpened");
    }

    @Override
    public void onAdLeftApplication() {
        Log.d(TAG, "onAdLeftApplication");
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "onAdClosed");
    }
}
