/*
 * Runs several app components one at a time under Robolectric. These are the expansion-file
 * download screen with its service, the YouTube and Facebook share screens, the movie upload
 * service, the ad banner layout and the AsyncGet image loader. Work that ends off the main thread
 * is awaited with bounded loops of Device.idle() and short sleeps. Some outcomes are read back
 * from ShadowLog entries or the latest toast rather than from the components themselves.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.socdm.d.adgeneration.ADG;
import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.custom.AdsLayout;
import com.velvavan.ninjame.model.ExDLAlarmReceiver;
import com.velvavan.ninjame.model.ExDownloadService;
import com.velvavan.ninjame.model.ExFilesManager;
import com.velvavan.ninjame.model.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The parts from another version, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each case begins after Device.newProcess() instead of
        // inheriting what the previous case left in shared objects such as ExFilesManager.
        Device.newProcess();
    }

    /** A main expansion file of the given size in the OBB folder. */
    private static void expansionFile(long size) throws Exception {
        // The path comes from the downloader library's Helpers: the main expansion file name for
        // version code 6 inside its save folder. mkdirs is needed because that folder may not
        // exist yet.
        File file = new File(Helpers.getSaveFilePath(Device.app()), Helpers.getExpansionAPKFileName(Device.app(), true, 6));
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // setLength fixes the file size without writing data, so only the length matters to the
        // checks that follow.
        raf.setLength(size);
        raf.close();
    }

    /**
     * Scans every ShadowLog entry under the tag for an exact message match. It returns false when
     * the tag has no entries.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expansionDownloadAsksTheLicenceServerEvenWithAFileThereAndEndsUnlicensed() throws Exception {
        // A 1 << 20 = 1,048,576 byte file is already in place, yet the flow is expected to go on
        // to licensing and not treat it as delivered.
        expansionFile(1 << 20);
        ExDownloadService service = Robolectric.setupService(ExDownloadService.class);
        // Routes bindService for ExDownloadService to this instance's binder, so the activity's
        // binding reaches the service built here.
        shadowOf(Device.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Device.app(), ExDownloadService.class), service.onBind(null));
        ExDownloadActivity download = Robolectric.buildActivity(ExDownloadActivity.class).setup().get();
        Device.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric only records started services, so the recorded intent is replayed by hand
        // through onStartCommand.
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(ExDownloadService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        Device.idle();
        assertFalse(download.isFinishing());
        // The end state is read from the ExDownloader log line carrying the unlicensed state
        // string, while the screen stays open.
        assertTrue(logged("ExDownloader", "Download state update: " + download.getString(R.string.state_failed_unlicensed)));
        assertFalse(ExFilesManager.getInstance().exFilesDelivered(download));
        // Cleared so the next check sees only a service started by the alarm receiver.
        shadowOf(Device.app()).clearStartedServices();

        new ExDLAlarmReceiver().onReceive(Device.app(), new Intent());
        assertNotNull(shadowOf(Device.app()).getNextStartedService());
        // Resizing the same file to this length makes exFilesDelivered return true, where the 1
        // MiB file gave false.
        expansionFile(68855866L);
        assertTrue(ExFilesManager.getInstance().exFilesDelivered(download));
    }

    @Test
    public void youtubeShareStopsAtThePlayServicesDialog() {
        Intent intent = new Intent(Device.app(), YoutubeShareActivity.class).setData(Uri.parse("file:///movie.mp4"));
        Robolectric.buildActivity(YoutubeShareActivity.class, intent).setup();
        // Right after setup the latest dialog must be showing; the share flow goes no further in
        // this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void uploadOfAMissingOrUnacceptedMovieEndsInTheFailureBroadcast() throws Exception {
        // The file does not exist during run 1. After run 1 an empty file is created, so run 2
        // uploads an existing but empty movie.
        File video = new File(Device.app().getCacheDir(), "movie.mp4");
        final AtomicInteger failed = new AtomicInteger();
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.incrementAndGet();
            }
        }, new IntentFilter("com.velvavan.ninjame.FailedVideo"));
        MPUploadService service = Robolectric.setupService(MPUploadService.class);
        for (int run = 1; run <= 2; run++) {
            service.onStartCommand(new Intent().setData(Uri.fromFile(video)).putExtra("accountName", "user@example.com"), 0, run);
            // Each run must raise the FailedVideo broadcast count to exactly run (1, then 2),
            // polling up to 1000 rounds.
            for (int i = 0; i < 1000 && failed.get() < run; i++) {
                Device.idle();
                Thread.sleep(10);
            }
            assertEquals(run, failed.get());
            new FileOutputStream(video).close();
        }
        service.onDestroy();
    }

    @Test
    public void facebookShareOpensASessionAndUploadsTheShareFile() throws Exception {
        Intent intent = new Intent(Device.app(), FacebookShareActivity.class).setData(Uri.parse("file:///movie.mp4"));
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        // Setup alone must leave an opened active Facebook session that holds publish_actions.
        assertTrue(com.facebook.Session.getActiveSession().isOpened());
        assertTrue(com.facebook.Session.getActiveSession().getPermissions().contains("publish_actions"));

        // With no ninjame_share.mp4 in the temp folder yet, the upload shows the fb_upload_error
        // toast and keeps the screen open.
        share.uploadVideo(null);
        assertFalse(share.isFinishing());
        assertEquals(share.getString(R.string.fb_upload_error), ShadowToast.getTextOfLatestToast());

        File file = new File(FileHelper.getTmpDir(share), "ninjame_share.mp4");
        // 1000 zero bytes give the share file content. The second upload is then expected to
        // finish the activity with the completed toast, polled up to 500 rounds.
        new FileOutputStream(file).write(new byte[1000]);
        share.uploadVideo(null);
        for (int i = 0; i < 500 && !share.isFinishing(); i++) {
            Device.idle();
            Thread.sleep(10);
        }
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.fb_upload_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsLayoutShowsItsBannerAndStaysNotReadyWithoutConnection() {
        // Constructing the layout alone adds an ADG banner as its first child. With no connection
        // the ADGListener tag logs a receive failure and isReady stays false.
        AdsLayout ads = new AdsLayout(Device.app());
        assertTrue(ads.getChildAt(0) instanceof ADG);
        assertTrue(logged("ADGListener", "Failed to receive an ad."));
        assertFalse(ads.isReady());
    }

    @Test
    public void asyncGetHandsTheDecodedImageToItsCallback() throws Exception {
        File image = new File(Device.app().getCacheDir(), "cell.png");
        FileOutputStream out = new FileOutputStream(image);
        // A 6 by 4 PNG lets the callback's bitmap be recognised by its width.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final AtomicReference<FBCellInfo> cell = new AtomicReference<>();
        AsyncGet get = new AsyncGet(new AsyncCallback() {
            @Override public void onCancelled() { }
            @Override public void onPostExecute(FBCellInfo result) { cell.set(result); }
            @Override public void onPreExecute() { }
            @Override public void onProgressUpdate(int progress) { }
        });
        // The label given here must come back unchanged in the FBCellInfo handed to onPostExecute,
        // alongside the decoded bitmap.
        get.setCellInfo(null, "hd", "graph", "cover", "label");
        get.execute(Uri.fromFile(image).toString());
        for (int i = 0; i < 500 && cell.get() == null; i++) {
            Device.idle();
            Thread.sleep(10);
        }
        assertEquals("label", cell.get().label);
        assertEquals(6, cell.get().bmp.getWidth());
    }
}
