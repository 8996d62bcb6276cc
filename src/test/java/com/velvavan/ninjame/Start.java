/*
 * Launches the app through Device as a launcher would, follows it to the first screen it opens,
 * and prints what it finds to standard output. The output shows the activities' class names, the
 * contents of files/res_new, the movie engine's status, face count and frame size, and the visible
 * view tree. It asserts nothing, so a failure shows only as an exception.
 */
package com.velvavan.ninjame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velvavan.mpmovie.MpMovieIf;
import com.velvavan.ninjame.model.MpMovieWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as a device would and prints the screen it lands on (README: start command).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity launcher = Device.launch().get();
        System.out.println("Started " + launcher.getClass().getSimpleName());
        Activity screen = Device.follow(launcher).get();
        Device.idle();
        System.out.println("Landed on " + screen.getClass().getSimpleName());
        // list() returns null when res_new does not exist, and String.join then throws.
        System.out.println("files/res_new: " + String.join(", ", new File(screen.getFilesDir(), "res_new").list()));
        MpMovieIf movie = MpMovieWrapper.getInstance().mMovieIf;
        System.out.println("Face engine: movie status " + movie.GetCurrentStatus()
                + ", faces " + movie.GetIntParam(MpMovieIf.KEY_NUMOFFACE)
                + ", " + movie.GetIntParam(MpMovieIf.KEY_FRAME_WIDTH) + "x" + movie.GetIntParam(MpMovieIf.KEY_FRAME_HEIGHT));
        print(screen.getWindow().getDecorView(), "");
    }

    /**
     * Prints depth-first, with two more spaces of indent for each level. A view that is not
     * VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no id (getId() <= 0) print none, so getResourceEntryName is only called for
        // real ids. A line reads, for example, "ImageButton #topDanceImageButton 120x80".
        String id = view.getId() <= 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        CharSequence label = view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + id + (label != null ? " \"" + label + "\"" : "")
                + " " + view.getWidth() + "x" + view.getHeight() + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
