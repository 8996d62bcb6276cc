package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.model.FBAlbum;
import com.velvavan.ninjame.model.FBPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookAlbumTest {

    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String thumbnail(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "thumbnail.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file).toString();
    }

    @Test
    public void withoutNetworkItShowsTheToastAndNoSignOut() {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity album = Robolectric.buildActivity(FacebookAlbumActivity.class).setup().get();
        assertEquals(album.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, album.findViewById(R.id.sign_out_btn).getVisibility());
    }

    @Test
    public void albumsThenPhotosFillTheGridAndAPhotoIsReturned() throws Exception {
        FacebookAlbumActivity album = Robolectric.buildActivity(FacebookAlbumActivity.class).setup().get();
        String picture = thumbnail(album);
        GridView grid = album.findViewById(R.id.grid_view);
        album.onRequestFBAlbumsCompleted(true, new ArrayList<FBAlbum>());
        Device.idle();
        assertEquals(0, grid.getAdapter().getCount());

        album.onRequestFBAlbumsCompleted(true, Arrays.asList(
                new FBAlbum("1", "Summer holidays in Kyoto", picture), new FBAlbum("2", "Cats", picture)));
        Device.idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Summer holiday...", ((TextView) cell(grid, 0).findViewById(R.id.item_text)).getText().toString());
        assertEquals("Cats", ((TextView) cell(grid, 1).findViewById(R.id.item_text)).getText().toString());

        cell(grid, 1).performClick();
        assertEquals("FACEBOOK PHOTOS", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
        album.onRequestFBPhotosCompleted(true, new ArrayList<>(Arrays.asList(new FBPhoto("11", "", picture, "https://photos.example/cat.jpg"))));
        Device.idle();
        ListAdapter photos = grid.getAdapter();
        assertEquals(1, photos.getCount());
        assertEquals(View.INVISIBLE, cell(grid, 0).findViewById(R.id.txt_container).getVisibility());

        album.onBackPressed();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("FACEBOOK ALBUMS", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
        assertTrue(!album.isFinishing());

        cell(grid, 1).performClick();
        album.onRequestFBPhotosCompleted(true, new ArrayList<>(Arrays.asList(new FBPhoto("11", "", picture, "https://photos.example/cat.jpg"))));
        Device.idle();
        cell(grid, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals("https://photos.example/cat.jpg", shadowOf(album).getResultIntent().getStringExtra("FB_PHOTO_URL"));
        assertTrue(album.isFinishing());
    }
}
