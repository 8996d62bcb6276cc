package com.velvavan.mpmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.velvavan.mpmovie.MpMovieType.MpResult;
import com.velvavan.ninjame.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** MpMovieIf's answers around movie data, face data and face generation. */
@RunWith(RobolectricTestRunner.class)
public class MpMovieIfTest {
    private static final File CASTLE = new File("src/main/assets/res/movie/castle");
    private File mMovieDir;
    private File mFace;
    private MpMovieIf mMovie;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mMovieDir = new File(activity.getFilesDir(), "movie");
        mMovieDir.mkdirs();
        for (String name : new String[] {"movie.conf", "music.aac", "video.mp4"}) {
            Files.copy(new File(CASTLE, name).toPath(), new File(mMovieDir, name).toPath());
        }
        mFace = new File(activity.getFilesDir(), "face.bin");
        Files.write(mFace.toPath(), new byte[16]);

        MpMovieManager manager = new MpMovieManager();
        manager.SetRenderTarget(new FrameLayout(activity), activity, new MpMovieManager.MpMovieManagerListener() {
            @Override
            public void onRenderTargetPrepared() {
            }
        });
        mMovie = manager.CreateMpMovie(activity.getFilesDir().getPath());
    }

    private int setMovieData() throws Exception {
        Device.describeMovie(new File(mMovieDir, "video.mp4").getPath());
        return mMovie.SetMovieData(mMovieDir.getPath() + "/");
    }

    @Test
    public void setMovieDataNeedsEngineDataAndBothMediaFilesOnce() throws Exception {
        assertEquals(MpResult.kErrorInvalidParam, mMovie.SetMovieData(null));
        new File(mMovieDir, "movie.conf").delete();
        assertEquals(MpResult.kErrorIO, setMovieData());
        Files.copy(new File(CASTLE, "movie.conf").toPath(), new File(mMovieDir, "movie.conf").toPath());
        new File(mMovieDir, "music.aac").delete();
        assertEquals(MpResult.kErrorIO, setMovieData());
        Files.copy(new File(CASTLE, "music.aac").toPath(), new File(mMovieDir, "music.aac").toPath());

        assertEquals(MpResult.kSuccess, setMovieData());
        assertEquals(4, mMovie.GetIntParam(MpMovieIf.KEY_NUMOFFACE));
        assertEquals(160, mMovie.GetIntParam(MpMovieIf.KEY_FRAME_WIDTH));
        assertEquals(MpResult.kErrorInvalidState, setMovieData());
        assertEquals(MpResult.kSuccess, mMovie.ClearData());
        assertEquals(MpResult.kSuccess, setMovieData());
    }

    @Test
    public void setAndClearFaceData() throws Exception {
        assertEquals(MpResult.kErrorInvalidState, mMovie.SetFaceData(0, new MpFaceData(mFace.getPath())));
        setMovieData();
        assertEquals(MpResult.kErrorInvalidParam, mMovie.SetFaceData(null));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.SetFaceData(-1, new MpFaceData(mFace.getPath())));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.SetFaceData(4, new MpFaceData(mFace.getPath())));
        assertEquals(MpResult.kErrorIO, mMovie.SetFaceData(1, new MpFaceData(mFace.getPath() + ".missing")));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.SetFaceData(new MpFaceData(1, 12345L)));

        assertEquals(MpResult.kErrorInvalidParam, mMovie.ClearFaceData(1));
        assertEquals(MpResult.kSuccess, mMovie.SetFaceData(1, new MpFaceData(mFace.getPath())));
        assertEquals(MpResult.kSuccess, mMovie.ClearFaceData(1));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.ClearFaceData(1));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.ClearFaceData(4));
    }

    @Test
    public void generatedFaceComesBackForItsSlotAndCanBeSet() throws Exception {
        final BlockingQueue<MpFaceData> faces = new ArrayBlockingQueue<>(1);
        mMovie.SetListener(new Listener() {
            @Override
            public void onGenerateFaceFinished(int index, MpFaceData faceData) {
                faces.add(faceData);
            }
        });
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals(MpResult.kErrorInvalidParam, mMovie.GenerateFace(0, photo));
        setMovieData();
        assertEquals(MpResult.kErrorInvalidParam, mMovie.GenerateFace(4, photo));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.GenerateFace(0, null));

        assertEquals(MpResult.kSuccess, mMovie.GenerateFace(3, photo));
        MpFaceData face = faces.poll(5, TimeUnit.SECONDS);
        assertNotNull(face);
        assertEquals(3, face.GetIndex());
        assertNotEquals(0, face.GetFaceObject());
        assertEquals(MpResult.kSuccess, mMovie.SetFaceData(face));
        assertEquals(MpResult.kSuccess, mMovie.FreeFaceData(face));
        assertEquals(MpResult.kErrorInvalidParam, mMovie.FreeFaceData(face));
    }

    private abstract static class Listener implements MpMovieIf.MpMovieListener {
        @Override public void onGenerateMovieFinished(int errCode) { }
        @Override public void onGenerateMovieInProgress(int errCode, long position) { }
        @Override public void onPlaybackMovieFinished(int errCode) { }
        @Override public void onPlaybackMovieInProgress(int errCode, long position) { }
        @Override public void onScreenShotFinished(Bitmap bitmap) { }
    }
}
