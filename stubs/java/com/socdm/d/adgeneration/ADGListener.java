/*
 * Stand-in for the Ad Generation SDK, which isn't served here: what an ad view tells its owner.
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener {
    public void onReceiveAd() {
    }

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onClickAd() {
    }
}
