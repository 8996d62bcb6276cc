package com.velvavan.mpmovie;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.velvavan.mpmovie.MpMovieType.MpResult;
import com.velvavan.ninjame.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** MpMovieIf's own checks on the movie data it is given. */
@RunWith(RobolectricTestRunner.class)
public class MpMovieIfTest {
    private static final File CASTLE = new File("src/main/assets/res/movie/castle");

    @Test
    public void setMovieDataNeedsAPathBothMediaFilesAndAnIdleMovie() throws Exception {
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
        String path = dir.getPath() + "/";

        assertEquals(MpResult.kErrorInvalidParam, movie.SetMovieData(null));
        Files.copy(new File(CASTLE, "video.mp4").toPath(), new File(dir, "video.mp4").toPath());
        assertEquals(MpResult.kErrorIO, movie.SetMovieData(path));
        new File(dir, "video.mp4").delete();
        Files.copy(new File(CASTLE, "music.aac").toPath(), new File(dir, "music.aac").toPath());
        assertEquals(MpResult.kErrorIO, movie.SetMovieData(path));
        Files.copy(new File(CASTLE, "video.mp4").toPath(), new File(dir, "video.mp4").toPath());
        Device.describeMovie(path + "video.mp4");
        assertEquals(MpResult.kSuccess, movie.SetMovieData(path));
        assertEquals(MpResult.kErrorInvalidState, movie.SetMovieData(path));
    }
}
