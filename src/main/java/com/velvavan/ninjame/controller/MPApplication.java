/*
 * Initializes the Facebook SDK and deletes the leftover temporary directory when the process
 * starts. It also owns a lazily created Google Analytics tracker that activities reach through
 * sendScreenView and sendEvent; FacebookAlbumActivity calls sendScreenView from onResume.
 */
package com.velvavan.ninjame.controller;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.FileHelper;
import com.velvavan.ninjame.util.FileSysUtil;

import java.io.File;

public class MPApplication extends Application {
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());

        // remove old temporary files and directories
        File targetDir = FileHelper.getTmpDir(this);
        // The directory is deleted only if it exists, so a first launch skips this step.
        if ( targetDir.exists() ) {
            // exists
            FileSysUtil.recursiveDelete(targetDir);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker, built with
     * Const.getTrackingID.
     */
    synchronized Tracker getAppTracker() {
        if(tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(Const.getTrackingID());
        }
        return tracker;
    }
    void sendScreenView(String name) {
        // The screen name is set on the shared tracker before the hit is built, so the view hit
        // carries it.
        Tracker tracker = getAppTracker();
        // Set screen name.
        tracker.setScreenName(name);
        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
    /**
     * Sends one event hit carrying the given category, action and label.
     */
    void sendEvent(String category, String action, String label) {
        Tracker tracker = getAppTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
