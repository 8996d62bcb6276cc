package com.velvavan.ninjame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.android.vending.billing.InAppBillingService;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import com.velvavan.ninjame.controller.TopActivity;
import com.velvavan.ninjame.model.ActorsManager;
import com.velvavan.ninjame.model.ContentManager;
import com.velvavan.ninjame.model.FBManager;
import com.velvavan.ninjame.model.MpMovieWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Map;

/**
 * What a device does for the app under Robolectric: starts it from its launcher activity,
 * follows the screens it opens, has its media framework read the movies' own files, and has
 * the store (its stand-in) answer billing.
 */
public final class Device {
    /** The store's billing service that the device hands to the app; unpaid unless a test sets one. */
    public static InAppBillingService store = new InAppBillingService();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity in a new process. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        newProcess();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(cls, main).setup();
    }

    /** Waits for the screen the activity starts, and opens it. */
    public static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        Intent next = nextStarted(from);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        describeMovies();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        // Play services' advertising-id service isn't on this device
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** A new app process starts without the singletons of the one before. */
    public static void newProcess() throws Exception {
        for (Class<?> cls : new Class<?>[] {MpMovieWrapper.class, ActorsManager.class, ContentManager.class, FBManager.class, LocalBroadcastManager.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        TopActivity.sInitialized = false;
        shadowOf(app()).clearNextStartedActivities();
        store = new InAppBillingService();
    }

    public static Intent nextStarted(Activity from) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen was started");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A photo in the app's cache, as the picker saves one. */
    public static File photo() throws Exception {
        File photo = new File(app().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return photo;
    }

    /** Picks a photo for the face slot on the top screen, as the picker returns it. */
    public static void pickFace(Activity top, int slot) throws Exception {
        ((ViewGroup) top.findViewById(R.id.faceContainer)).getChildAt(2 * slot + 1).performClick();
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SourcePath", photo().getPath()));
    }

    /** Launches the app, makes a face for slot 0 from a photo, and opens the dance screen. */
    public static ActivityController<? extends Activity> danceScreen(InAppBillingService billing) throws Exception {
        Activity top = follow(launch().get()).get();
        store = billing;
        idle();
        pickFace(top, 0);
        for (int i = 0; i < 500 && ActorsManager.getInstance().getFaceMap().get(0).GetFaceObject() == 0; i++) {
            Thread.sleep(10);
        }
        idle();
        top.findViewById(R.id.topDanceImageButton).performClick();
        ActivityController<? extends Activity> dance = follow(top);
        idle();
        return dance;
    }

    /**
     * Robolectric's media framework parses no file: tell it about each content's video, read
     * from the file itself, under the paths the app opens it by.
     */
    public static void describeMovies() throws Exception {
        File[] movies = new File(app().getFilesDir(), "res_new/movie").listFiles();
        if (movies == null) {
            return;
        }
        String base = app().getFilesDir() + "/res_new";
        for (File dir : movies) {
            // the app opens the movies by both of these paths
            describeMovie(base + "/movie/" + dir.getName() + "/video.mp4");
            describeMovie(base + "//movie/" + dir.getName() + "/video.mp4");
        }
    }

    public static void describeMovie(String path) throws Exception {
        IsoFile iso = new IsoFile(path);
        MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
        TrackHeaderBox tkhd = iso.getMovieBox().getBoxes(TrackHeaderBox.class, true).get(0);
        iso.close();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", (int) tkhd.getWidth(), (int) tkhd.getHeight());
        format.setLong(MediaFormat.KEY_DURATION, mvhd.getDuration() * 1000000L / mvhd.getTimescale());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(new File(path).toPath()));
    }
}
