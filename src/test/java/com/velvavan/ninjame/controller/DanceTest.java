/*
 * Tests the dance screen (BuzzActivity) as Device.danceScreen leaves it: the app launched, a face
 * made for slot 0, and an InAppBillingService that sells nothing. setUp clears the
 * started-activity queue, so each test reads only the intents its own clicks start. The tests
 * cover content choice and playback controls, saving and mailing an encoded movie, the snapshot's
 * storage permission, the end of an encode, and leaving for the top screen. An encoded movie is
 * made by writing three bytes to the output path ContentManager gives. Permission answers are
 * delivered by calling onRequestPermissionsResult directly.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.velvavan.mpmovie.MpMovieIf;
import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.ContentManager;
import com.velvavan.ninjame.model.MpMovieWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DanceTest {
    /**
     * Both the permission the screen must request and the permission array passed back in the
     * results.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private BuzzActivity mDance;
    private MpMovieIf mMovie;

    @Before
    public void setUp() throws Exception {
        mDance = (BuzzActivity) Device.danceScreen(new InAppBillingService()).get();
        mMovie = MpMovieWrapper.getInstance().mMovieIf;
        // Intents started while danceScreen opened the screen stay queued, and
        // getNextStartedActivity would otherwise return them first.
        shadowOf(Device.app()).clearNextStartedActivities();
    }

    /**
     * Moves the main looper's clock ahead one second, which runs the animations and delayed posts
     * that fall due in that time.
     */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The parent directory may not exist yet. The three bytes let the save test compare the copy
     * with the source byte for byte.
     */
    private File encodedMovie() throws Exception {
        File movie = new File(ContentManager.getInstance().getCurrentOutputVideoPath(mDance));
        movie.getParentFile().mkdirs();
        Files.write(movie.toPath(), new byte[] {1, 2, 3});
        return movie;
    }

    @Test
    public void contentChoiceMarksSetsAndPlaysIt() {
        View preview = mDance.findViewById(R.id.previewLayout);
        View base = mDance.findViewById(R.id.baseLayout);
        // The preview starts at the full width of the base layout.
        assertEquals(base.getWidth(), preview.getWidth());
        assertEquals(View.VISIBLE, mDance.findViewById(R.id.controlUI).getVisibility());
        assertTrue(mDance.findViewById(R.id.seekBar).getWidth() > 0);
        assertFalse(mDance.findViewById(R.id.buzzFacebookImgBtn).isEnabled());

        mDance.findViewById(R.id.shareImgButton).performClick();
        animate();
        View switchButton = mDance.findViewById(R.id.switchScreenBtn);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        assertEquals(switchButton.getWidth(), preview.getWidth());
        assertEquals(View.VISIBLE, mDance.findViewById(R.id.otherUI).getVisibility());

        ViewGroup contents = mDance.findViewById(R.id.contentListLayout);
        View wafu = contents.getChildAt(2);
        wafu.performClick();
        ViewGroup marker = mDance.findViewById(R.id.selectFrameLayout);
        // The selection marker sits 15 dp above the chosen row, within 0.5 px. With density 1.0
        // and a row at y 200, the marker is at 185.
        assertEquals(wafu.getY() - 15 * mDance.getResources().getDisplayMetrics().density, marker.getChildAt(0).getY(), 0.5f);
        // Choosing content 2 loads it into the engine, whose frame width is read back here.
        assertEquals(224, mMovie.GetIntParam(MpMovieIf.KEY_FRAME_WIDTH));
        assertEquals(View.VISIBLE, mDance.findViewById(R.id.pauseImgButton).getVisibility());

        mDance.findViewById(R.id.pauseImgButton).performClick();
        assertEquals(View.VISIBLE, mDance.findViewById(R.id.playImgButton).getVisibility());
        mDance.findViewById(R.id.playImgButton).performClick();
        assertEquals(View.VISIBLE, mDance.findViewById(R.id.pauseImgButton).getVisibility());

        switchButton.performClick();
        animate();
        assertEquals(base.getWidth(), preview.getWidth());
        // Each tap on the preview toggles controlUI between INVISIBLE and VISIBLE.
        preview.performClick();
        assertEquals(View.INVISIBLE, mDance.findViewById(R.id.controlUI).getVisibility());
        preview.performClick();
        assertEquals(View.VISIBLE, mDance.findViewById(R.id.controlUI).getVisibility());
    }

    @Test
    public void saveOfAnEncodedMovieAsksForStorageThenCopiesAndScansIt() throws Exception {
        File movie = encodedMovie();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();

        mDance.findViewById(R.id.buzzSaveImgBtn).performClick();
        // Without the grant, save only requests storage and shows the toast, and nothing is copied
        // yet.
        assertArrayEquals(STORAGE, shadowOf(mDance).getLastRequestedPermission().requestedPermissions);
        assertEquals(mDance.getString(R.string.NeedAccessExternalStorage), ShadowToast.getTextOfLatestToast());

        // The grant is set before the callback is called, so any permission check the screen makes
        // at that point passes.
        shadowOf(Device.app()).grantPermissions(STORAGE);
        mDance.onRequestPermissionsResult(BuzzActivity.REQUEST_WRITE_STORAGE, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});

        File[] saved = movies.listFiles();
        assertEquals(1, saved.length);
        // The copy's name is mp_export followed by digits and .mp4, for example mp_export1234.mp4.
        assertTrue(saved[0].getName().matches("mp_export\\d+\\.mp4"));
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(mDance.getString(R.string.encoded_success), ShadowToast.getTextOfLatestToast());
        // Once the copy is made, the save button is disabled.
        assertFalse(mDance.findViewById(R.id.buzzSaveImgBtn).isEnabled());
    }

    @Test
    public void refusedStoragePermissionDropsTheSave() throws Exception {
        encodedMovie();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        mDance.findViewById(R.id.buzzSaveImgBtn).performClick();
        // After a denial, a later grant and callback copy nothing, so the denial dropped the
        // pending save instead of keeping it.
        mDance.onRequestPermissionsResult(BuzzActivity.REQUEST_WRITE_STORAGE, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});

        shadowOf(Device.app()).grantPermissions(STORAGE);
        mDance.onRequestPermissionsResult(BuzzActivity.REQUEST_WRITE_STORAGE, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, movies.listFiles().length);
    }

    @Test
    public void mailSendsTheMovieThroughTheFileProviderOrSaysItCant() throws Exception {
        encodedMovie();
        mDance.findViewById(R.id.buzzMailImgBtn).performClick();
        Intent mail = shadowOf(mDance).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        Uri movie = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", movie.getScheme());
        assertEquals("com.velvavan.ninjame.fileprovider", movie.getAuthority());
        assertEquals("video/mp4", mail.getType());

        // With checkActivities(true), the shadow refuses intents that no activity resolves. The
        // mail intent then fails, and the screen must show can_not_share.
        shadowOf(Device.app()).checkActivities(true);
        mDance.findViewById(R.id.buzzMailImgBtn).performClick();
        assertEquals(mDance.getString(R.string.can_not_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snapshotWithoutStorageAsksForItAndIsTakenOnceGranted() {
        mDance.findViewById(R.id.snapshotImgButton).performClick();
        assertArrayEquals(STORAGE, shadowOf(mDance).getLastRequestedPermission().requestedPermissions);
        assertEquals(mDance.getString(R.string.NeedAccessExternalStorage), ShadowToast.getTextOfLatestToast());
        View flash = mDance.findViewById(R.id.flashAnimView);
        // Before the grant no snapshot is taken, so the flash view has no animation.
        assertNull(flash.getAnimation());

        shadowOf(Device.app()).grantPermissions(STORAGE);
        mDance.onRequestPermissionsResult(BuzzActivity.REQUEST_WRITE_STORAGE, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1.0f, flash.getAlpha(), 0f);
        assertTrue(flash.getAnimation() != null);
    }

    @Test
    public void finishedEncodeSharesOnSuccessOnly() {
        String movie = ContentManager.getInstance().getCurrentOutputVideoPath(mDance);
        // A failed encode shows the failure toast, starts no share intent and hides the encode
        // layout. Only the successful call starts the mail intent.
        mDance.finishedEncoding(false, Const.ReqShareType.Mail, movie);
        assertEquals(mDance.getString(R.string.encoded_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mDance).getNextStartedActivity());
        assertEquals(View.GONE, mDance.findViewById(R.id.encodeLayout).getVisibility());

        mDance.finishedEncoding(true, Const.ReqShareType.Mail, movie);
        assertEquals("com.google.android.gm", shadowOf(mDance).getNextStartedActivity().getPackage());
    }

    @Test
    public void backAndCreateAnotherStopTheMovieAndOpenTopWithoutDefaults() {
        // The default of true given to getBooleanExtra makes a missing SetDefaultData extra fail
        // the check, just as a true one would.
        mDance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent top = shadowOf(mDance).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertFalse(top.getBooleanExtra("SetDefaultData", true));
        assertEquals(MpMovieIf.kIdle, mMovie.GetCurrentStatus());

        ((ViewGroup) mDance.findViewById(R.id.contentListLayout)).getChildAt(0).performClick();
        mDance.findViewById(R.id.buzzCreateButton).performClick();
        top = shadowOf(mDance).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertFalse(top.getBooleanExtra("SetDefaultData", true));
        assertEquals(MpMovieIf.kIdle, mMovie.GetCurrentStatus());
    }
}
