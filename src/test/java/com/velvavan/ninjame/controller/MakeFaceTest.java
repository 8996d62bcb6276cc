/*
 * Covers how a photo picked for face slot 2 reaches the top screen. The slot's image view gets a
 * bitmap, a temporary face source file is written, and a progress dialog stays up while the face
 * data is built off the main thread. The second case destroys and rebuilds the top screen from
 * saved state. It delivers the picker result before the new screen is resumed or laid out, and
 * checks that slot 2 is still the one filled.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvavan.mpmovie.MpFaceData;
import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.model.ActorsManager;
import com.velvavan.ninjame.model.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MakeFaceTest {

    @Test
    public void pickedFaceForSlot2IsShownAndGenerated() throws Exception {
        Activity top = Device.follow(Device.launch().get()).get();
        Device.idle();
        Device.pickFace(top, 2);
        FrameLayout faces = top.findViewById(R.id.faceContainer);
        // faceContainer holds two children per slot, so child 2 * 2 is slot 2's image view.
        assertTrue(((ImageView) faces.getChildAt(2 * 2)).getDrawable() instanceof BitmapDrawable);
        assertTrue(FileHelper.getTmpFaceSource(top, 2, false).length() > 0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Making Ninja Mask...", shadowOf(dialog).getMessage().toString());
        assertTrue(top.findViewById(R.id.topDanceImageButton).isEnabled());

        // Polls for up to 500 rounds of 10 ms, idling between sleeps so callbacks posted by the
        // background work can run and close the dialog.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            Device.idle();
        }
        MpFaceData face = ActorsManager.getInstance().getFaceMap().get(2);
        // The face map entry for key 2 must hold a nonzero face object and report index 2,
        // matching the slot that was picked.
        assertNotEquals(0, face.GetFaceObject());
        assertEquals(2, face.GetIndex());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void faceForSlot2ReachingARecreatedTopScreenBeforeItsLayoutGoesToSlot2() throws Exception {
        ActivityController<? extends Activity> first = Device.follow(Device.launch().get());
        Device.idle();
        ((FrameLayout) first.get().findViewById(R.id.faceContainer)).getChildAt(2 * 2 + 1).performClick();
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();

        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, first.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The result arrives between postCreate and resume, before any layout pass of the new
        // screen.
        shadowOf(top.get()).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SourcePath", Device.photo().getPath()));
        top.resume().visible();
        Device.idle();
        FrameLayout faces = top.get().findViewById(R.id.faceContainer);
        assertTrue(((ImageView) faces.getChildAt(2 * 2)).getDrawable() instanceof BitmapDrawable);
        // No temporary source was written for slot 0, so the result was not routed to a default
        // slot.
        assertFalse(FileHelper.getTmpFaceSource(top.get(), 0, false).exists());
    }
}
