/*
 * Stand-in for the Ad Generation SDK's banner view, which isn't served here. There is no ad
 * server to reach, so start() reports NEED_CONNECTION to the listener and the view stays empty.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {
    public enum AdFrameSize { SP }

    private ADGListener mListener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize size) {
    }

    public void setAdListener(ADGListener listener) {
        mListener = listener;
    }

    public void start() {
        if (mListener != null) {
            mListener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
        }
    }

    public void stop() {
    }
}
