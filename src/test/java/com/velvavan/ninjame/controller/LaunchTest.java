/*
 * Checks the launch path under Robolectric. The splash screen deletes an old res folder and copies
 * the bundled movies and default face data into res_new. It then finishes while the top screen
 * opens.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvavan.ninjame.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashRemovesOldResCopiesAssetsAndOpensTop() throws Exception {
        File files = Device.app().getFilesDir();
        // A stale res/movie tree is planted before launch. The later check that the whole res
        // folder is gone therefore proves the splash removes it, not just that it was never made.
        File old = new File(files, "res/movie");
        assertTrue(old.mkdirs());

        Activity splash = Device.launch().get();
        assertTrue(splash instanceof SplashActivity);
        Activity top = Device.follow(splash).get();

        assertTrue(top instanceof TopActivity);
        assertTrue(splash.isFinishing());
        assertFalse(new File(files, "res").exists());
        // Each of the four bundled movies must arrive with a non-empty video.mp4 under
        // res_new/movie.
        for (String movie : new String[] {"castle", "cake", "wafu", "building"}) {
            assertTrue(new File(files, "res_new/movie/" + movie + "/video.mp4").length() > 0);
        }
        assertEquals(new File(files, "res_new/default/face_blue.bin").length(), 10);
    }
}
