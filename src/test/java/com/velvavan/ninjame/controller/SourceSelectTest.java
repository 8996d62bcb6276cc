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
import android.net.Uri;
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
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SourceSelectTest {
    private Activity mPicker;

    @Before
    public void setUp() {
        Intent intent = new Intent().putExtra("SelectIndex", 1);
        mPicker = Robolectric.buildActivity(SourceSelectActivity.class, intent).setup().get();
    }

    @Test
    public void albumPhotoIsPlacedAndOkReturnsItCutToTheMask() throws Exception {
        assertFalse(mPicker.findViewById(R.id.sourceOKImageButton).isEnabled());
        File photo = new File(mPicker.getCacheDir(), "photo.png");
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
        assertNotNull(((ImageView) container.getChildAt(0)).getDrawable());

        mPicker.findViewById(R.id.sourceOKImageButton).performClick();
        ShadowActivity picker = shadowOf(mPicker);
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(picker.getResultIntent().getStringExtra("SourcePath"));
        Bitmap mask = BitmapFactory.decodeResource(mPicker.getResources(), R.drawable.maskimage);
        assertEquals(mask.getWidth(), saved.getWidth());
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
        assertEquals(0, Color.alpha(saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1)));
        assertTrue(mPicker.isFinishing());
    }

    @Test
    public void backCancels() {
        mPicker.findViewById(R.id.sourceBackImageButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mPicker).getResultCode());
        assertTrue(mPicker.isFinishing());
    }

    @Test
    public void cameraWithoutPermissionAsksForIt() {
        mPicker.findViewById(R.id.sourceCameraImageButton).performClick();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(mPicker).getLastRequestedPermission().requestedPermissions);
    }
}
