/*
 * Checks the movie engine on a bare activity under Robolectric, with files taken from the castle
 * content in the assets. The first test copies files in and out of one directory so that each
 * SetMovieData call meets a different set of files, then sets two faces and reads the engine's log
 * to see ClearData clear them. The second test runs the video decoder on its own and checks that a
 * seek returns once the codec has been fed the whole file. Device.describeMovie registers each
 * video path with Robolectric's media extractor before the engine or decoder opens that path.
 */
package com.velvavan.mpmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.widget.FrameLayout;

import com.velvavan.mpmovie.MpMovieType.MpResult;
import com.velvavan.ninjame.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The engine's checks on the movie data it is given, and its decoder. */
@RunWith(RobolectricTestRunner.class)
public class MpMovieIfTest {
    /**
     * A relative path, resolved against the working directory, so these tests must run from the
     * module root.
     */
    private static final File CASTLE = new File("src/main/assets/res/movie/castle");

    @Test
    public void setMovieDataChecksItsInputAndClearDataClearsEachFace() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a files directory
        // and can host the render target.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(activity.getFilesDir(), "movie");
        dir.mkdirs();
        Files.copy(new File(CASTLE, "movie.conf").toPath(), new File(dir, "movie.conf").toPath());
        Device.describeMovie(new File(CASTLE, "video.mp4").getPath());
        MpMovieManager manager = new MpMovieManager();
        manager.SetRenderTarget(new FrameLayout(activity), activity, new MpMovieManager.MpMovieManagerListener() {
            @Override
            public void onRenderTargetPrepared() {
            }
        });
        MpMovieIf movie = manager.CreateMpMovie(activity.getFilesDir().getPath());
        // The same directory path with a trailing slash is passed to every SetMovieData call
        // below.
        String path = dir.getPath() + "/";

        assertEquals(MpResult.kErrorInvalidParam, movie.SetMovieData(null));
        // The directory now holds movie.conf and video.mp4 but no music.aac, and the engine
        // answers kErrorIO.
        Files.copy(new File(CASTLE, "video.mp4").toPath(), new File(dir, "video.mp4").toPath());
        assertEquals(MpResult.kErrorIO, movie.SetMovieData(path));
        // With the video removed and the music added, a lone music file also gives kErrorIO, so
        // the engine needs both media files.
        new File(dir, "video.mp4").delete();
        Files.copy(new File(CASTLE, "music.aac").toPath(), new File(dir, "music.aac").toPath());
        assertEquals(MpResult.kErrorIO, movie.SetMovieData(path));
        Files.copy(new File(CASTLE, "video.mp4").toPath(), new File(dir, "video.mp4").toPath());
        // The shadow extractor knows a video only by the path it was added under, so the copy in
        // this directory needs its own entry.
        Device.describeMovie(path + "video.mp4");
        assertEquals(MpResult.kSuccess, movie.SetMovieData(path));
        // A second call after a success gives kErrorInvalidState.
        assertEquals(MpResult.kErrorInvalidState, movie.SetMovieData(path));

        // faces in slots 1 and 2 alone are each cleared by ClearData
        MpFaceData face = new MpFaceData(new File(CASTLE, "movie.conf").getPath());
        assertEquals(MpResult.kSuccess, movie.SetFaceData(1, face));
        assertEquals(MpResult.kSuccess, movie.SetFaceData(2, face));
        assertEquals(MpResult.kSuccess, movie.ClearData());
        // ShadowLog keeps what the engine logs under the tag MpMovieIf, and ClearData is judged by
        // those lines.
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MpMovieIf")) {
            logged.add(item.msg);
        }
        assertTrue(logged.contains("ClearFaceData : 1"));
        assertTrue(logged.contains("ClearFaceData : 2"));
    }

    @Test
    public void decoderSeeksAfterItsInputHasEnded() throws Exception {
        String video = new File(CASTLE, "video.mp4").getPath();
        Device.describeMovie(video);
        MpVideoDecoder decoder = new MpVideoDecoder();
        assertEquals(MpResult.kSuccess, decoder.setDataSource(video));
        // Unlike setDataSource, prepare returns an int, and 0 is its success value.
        assertEquals(0, decoder.prepare(new SurfaceTexture(0)));
        decoder.play();
        // Polls for the first frame for up to 500 × 10 ms = 5 s and stops early once one appears.
        // It asserts nothing if no frame comes.
        for (int i = 0; i < 500 && decoder.getVideoFrame() == null; i++) {
            Thread.sleep(10);
        }
        // the whole file is fed to the codec while the renderer holds the first frame
        Thread.sleep(500);
        // The seek runs on a daemon thread, so a blocked seek makes join give up after 5 s and the
        // assert fail, rather than hanging the test run.
        Thread seek = new Thread(() -> decoder.seekTo(0));
        seek.setDaemon(true);
        seek.start();
        seek.join(5000);
        assertFalse(seek.isAlive());
        decoder.stop();
    }
}
