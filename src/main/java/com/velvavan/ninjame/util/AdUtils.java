/*
 * Builds AdMob ad requests limited to G-rated content and tagged as child-directed; each call
 * returns a fresh request.
 */
package com.velvavan.ninjame.util;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * AdMob関連のユーティリティクラスです。
 */
public class AdUtils {

    /** 子供向け(レーティングG)の広告リクエストを作成する */
    public static AdRequest createAdRequest() {
        Bundle extras = new Bundle();
        // The rating cap is passed as an AdMob adapter extra.
        extras.putString("max_ad_content_rating", "G");
        return new AdRequest.Builder().
                addNetworkExtrasBundle(AdMobAdapter.class, extras).
                tagForChildDirectedTreatment(true).
                build();
    }
}
