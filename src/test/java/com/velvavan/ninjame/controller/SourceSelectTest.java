/*
 * Exercises the photo picker opened for slot index 1. It covers choosing an album photo, dragging
 * it under the mask, confirming, backing out, and the camera route with and without permission.
 * Every test starts from a freshly set-up SourceSelectActivity in mPicker. Answers from the album
 * or camera are fed back through the shadow's receiveResult, which calls onActivityResult with the
 * request code of the recorded start.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvavan.ninjame.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

@RunWith(RobolectricTestRunner.class)
public class SourceSelectTest {
    /**
     * Rebuilt by setUp before each test, so no test sees another's picker state.
     */
    private Activity mPicker;

    @Before
    public void setUp() {
        // SelectIndex tells the picker which slot it serves; here it is slot 1.
        Intent intent = new Intent().putExtra("SelectIndex", 1);
        mPicker = Robolectric.buildActivity(SourceSelectActivity.class, intent).setup().get();
    }

    @Test
    public void albumPhotoIsPlacedAndOkReturnsItCutToTheMask() throws Exception {
        // OK stays disabled until a photo has been placed.
        assertFalse(mPicker.findViewById(R.id.sourceOKImageButton).isEnabled());
        File photo = new File(mPicker.getCacheDir(), "photo.png");
        // A solid red 200 by 200 PNG in the cache folder; its file Uri is returned as the album's
        // pick result.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        mPicker.findViewById(R.id.sourceAlbumImageButton).performClick();
        Intent album = shadowOf(mPicker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(mPicker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertTrue(mPicker.findViewById(R.id.sourceOKImageButton).isEnabled());
        RelativeLayout container = mPicker.findViewById(R.id.userPhotoContainer);
        // The placed photo is the first child of userPhotoContainer.
        ImageView photoView = (ImageView) container.getChildAt(0);
        assertNotNull(photoView.getDrawable());
        float[] before = new float[9];
        // The image matrix before the drag is kept, so the drag can be measured as a change in
        // translation.
        photoView.getImageMatrix().getValues(before);
        // a press on the photo dims the mask until the finger lifts
        int[] at = new int[2];
        container.getLocationInWindow(at);
        ImageView maskView = mPicker.findViewById(R.id.maskImageView);
        // getLocationInWindow gives the container's top-left in window pixels, so +50 lands inside
        // it. Events go through the activity, so its own touch routing handles them.
        mPicker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0));
        assertEquals(0.5f, maskView.getAlpha(), 0f);
        mPicker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + 60, at[1] + 70, 0));
        mPicker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + 60, at[1] + 70, 0));
        assertEquals(1.0f, maskView.getAlpha(), 0f);
        float[] after = new float[9];
        photoView.getImageMatrix().getValues(after);
        // The finger moved from (50, 50) to (60, 70) relative to the container, so the translation
        // grows by 10 in x and 20 in y.
        assertEquals(before[Matrix.MTRANS_X] + 10, after[Matrix.MTRANS_X], 0.01f);
        assertEquals(before[Matrix.MTRANS_Y] + 20, after[Matrix.MTRANS_Y], 0.01f);

        // OK saves the photo cut to the mask and returns its path in the SourcePath extra.
        mPicker.findViewById(R.id.sourceOKImageButton).performClick();
        ShadowActivity picker = shadowOf(mPicker);
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(picker.getResultIntent().getStringExtra("SourcePath"));
        Bitmap mask = BitmapFactory.decodeResource(mPicker.getResources(), R.drawable.maskimage);
        // The saved image has the mask resource's width. Its top-left and bottom-right pixels are
        // fully transparent even though the photo was solid red, so the area outside the mask was
        // cleared.
        assertEquals(mask.getWidth(), saved.getWidth());
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
        assertEquals(0, Color.alpha(saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1)));
        assertTrue(mPicker.isFinishing());
    }

    @Test
    public void backCancels() {
        // Back returns RESULT_CANCELED and finishes the picker.
        mPicker.findViewById(R.id.sourceBackImageButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mPicker).getResultCode());
        assertTrue(mPicker.isFinishing());
    }

    @Test
    public void cameraWithoutPermissionAsksForIt() {
        // Without a granted CAMERA permission, the click requests exactly that permission instead
        // of opening the camera.
        mPicker.findViewById(R.id.sourceCameraImageButton).performClick();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(mPicker).getLastRequestedPermission().requestedPermissions);
        // an interrupted request answers with empty arrays
        mPicker.onRequestPermissionsResult(shadowOf(mPicker).getLastRequestedPermission().requestCode, new String[0], new int[0]);
    }

    @Test
    public void cameraPhotoStaysInTheMediaStoreWhenAnAlbumPickIsCancelled() throws Exception {
        // Granting both permissions lets the click start the camera intent directly.
        shadowOf(mPicker.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(mPicker.getCacheDir(), "camera.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        mPicker.findViewById(R.id.sourceCameraImageButton).performClick();
        Intent camera = shadowOf(mPicker).getNextStartedActivityForResult().intent;
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT holds the Uri the camera is told to write to. Registering a stream for it
        // lets the picker read camera.png when it opens that Uri.
        shadowOf(mPicker.getContentResolver()).registerInputStreamSupplier(taken, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // RESULT_OK comes with null data, so the picker has to load the photo through the output
        // Uri.
        shadowOf(mPicker).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(mPicker.findViewById(R.id.sourceOKImageButton).isEnabled());

        mPicker.findViewById(R.id.sourceAlbumImageButton).performClick();
        // A cancelled album pick afterwards must not delete the camera photo: the resolver shadow
        // records no delete of its Uri.
        shadowOf(mPicker).receiveResult(shadowOf(mPicker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(shadowOf(mPicker.getContentResolver()).getDeletedUris().contains(taken));
    }
}
