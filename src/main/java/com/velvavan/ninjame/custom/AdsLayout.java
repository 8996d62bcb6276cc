/*
 * Wraps an ADG ad view in a FrameLayout: each constructor configures the view, attaches a
 * listener, starts loading and adds the view as the only child. The inner listener records whether
 * an ad has arrived, which isReady reports, and restarts loading after failures other than no ad,
 * exceeded limit or missing connection.
 */
package com.velvavan.ninjame.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

public class AdsLayout extends FrameLayout {
    private ADG mAdsView;
    /**
     * Set true when an ad is received and cleared only by the three non-retry failures, so a
     * retried failure keeps the previous value.
     */
    private boolean mIsReady = false;

    public AdsLayout(Context context) {
        super(context);
        mAdsView = new ADG(context);
        mAdsView.setLocationId("YOUR_LOCATION_ID");
        mAdsView.setAdFrameSize(ADG.AdFrameSize.SP);
        mAdsView.setAdListener(new AdListener());
        mAdsView.start();
        addView(mAdsView);
    }

    public AdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdsView = new ADG(context);
        mAdsView.setLocationId("YOUR_LOCATION_ID");
        mAdsView.setAdFrameSize(ADG.AdFrameSize.SP);
        mAdsView.setAdListener(new AdListener());
        mAdsView.start();
        addView(mAdsView);
    }

    /**
     * Halts the ad view but leaves mIsReady unchanged.
     */
    public void stop() {
        mAdsView.stop();
    }

    public boolean isReady() {
        return mIsReady;
    }

    class AdListener extends ADGListener {
        private static final String TAG = "ADGListener";

        public void onReceiveAd() {
            mIsReady = true;
            Log.d(TAG, "Received an ad.");
        }

        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
            Log.e(TAG, "Failed to receive an ad.");
            // For example NO_AD clears the flag and stops, while any other code calls start again,
            // so a repeating error keeps retrying.
            switch (errorCode) {
                case NO_AD:
                case EXCEED_LIMIT:
                case NEED_CONNECTION:
                    mIsReady = false;
                    return;
                default:
                    mAdsView.start();
                    return;
            }
        }

        public void onClickAd() {
            Log.d(TAG, "Did click ad.");
        }
    }
}
