/*
 * Tests the album picker against a Graph server emulated in process. A URL stream handler factory,
 * installed once for the JVM, routes every https connection to GraphServer, which answers from the
 * URL alone. A request needs access_token "signed-in". /me/albums with fields name,picture lists
 * two albums, /2/photos with fields picture,source lists one photo, and any other path answers
 * 404. Album and photo thumbnails point at sPicture, a file URI for a small PNG in the cache. The
 * tests cover the offline toast, album names, opening an album and going back, a photo reply that
 * arrives after back, and the photo URL returned as the result.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookAlbumTest {
    /**
     * The static factory builds the server, so the thumbnail URI lives in a static field. The test
     * sets it before any request is made.
     */
    private static String sPicture;

    /** The Graph server is this host: it answers the SDK's https requests with Graph JSON. */
    static class GraphServer extends HttpURLConnection {
        GraphServer(URL url) {
            super(url);
        }

        /**
         * Called by getInputStream, getErrorStream and getResponseCode. Each call recomputes both
         * the body and responseCode from the URL, so all three agree whatever order the SDK calls
         * them in.
         */
        private String answer() throws IOException {
            if (!url.getHost().equals("graph.facebook.com")) {
                throw new IOException("unreachable: " + url.getHost());
            }
            Map<String, String> query = new HashMap<>();
            // A URL with no query gives "null", which parses to the key "null" with an empty
            // value, so that request ends with the token error.
            for (String pair : String.valueOf(url.getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                // The limit of 2 keeps any '=' inside a value. For example,
                // fields=name%2Cpicture&access_token=signed-in yields fields → "name,picture" and
                // access_token → "signed-in".
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            // 400 is set before the token check so that the token error carries it.
            responseCode = 400;
            if (!"signed-in".equals(query.get("access_token"))) {
                return "{\"error\":{\"message\":\"An active access token must be used to query information about the current user.\",\"type\":\"OAuthException\",\"code\":2500}}";
            }
            String album = "{\"id\":\"%s\",\"name\":\"%s\",\"picture\":{\"data\":{\"url\":\"" + sPicture + "\"}}}";
            responseCode = 200;
            // endsWith also matches a path that carries a prefix before /me/albums.
            if (url.getPath().endsWith("/me/albums") && "name,picture".equals(query.get("fields"))) {
                return "{\"data\":[" + String.format(album, "1", "Summer holidays in Kyoto") + "," + String.format(album, "2", "Cats") + "]}";
            }
            if (url.getPath().endsWith("/2/photos") && "picture,source".equals(query.get("fields"))) {
                return "{\"data\":[{\"id\":\"11\",\"picture\":\"" + sPicture + "\",\"source\":\"https://photos.example/cat.jpg\"}]}";
            }
            responseCode = 404;
            return "{\"error\":{\"message\":\"Unknown path components\",\"type\":\"OAuthException\",\"code\":2500}}";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // The body is built first because building it sets responseCode. Codes of 400 and
            // above throw, as HttpURLConnection does for error statuses, so the error body can
            // only be read from getErrorStream.
            InputStream body = new ByteArrayInputStream(answer().getBytes("UTF-8"));
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode);
            }
            return body;
        }

        @Override
        public InputStream getErrorStream() {
            try {
                return new ByteArrayInputStream(answer().getBytes("UTF-8"));
            } catch (IOException e) {
                // answer throws only for a host other than graph.facebook.com, and no error body
                // is then given.
                return null;
            }
        }

        @Override
        public int getResponseCode() throws IOException {
            // answer is called only so that responseCode matches this URL.
            answer();
            return responseCode;
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    static {
        // The factory can be set only once per JVM, and a second call throws an Error, so it sits
        // in a static initializer that runs once. Returning null for other protocols leaves their
        // default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new GraphServer(url);
            }
        });
    }

    private static View cell(GridView grid, int position) {
        // A null convertView makes the adapter build a new cell on each call, and that cell is
        // what the test reads or clicks.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void waitForItems(GridView grid, int count) throws InterruptedException {
        // Polls for up to 500 × 10 ms, idling the main looper each time so that results posted
        // from background work reach the adapter. It then asserts the count.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            Device.idle();
        }
        assertEquals(count, grid.getAdapter().getCount());
    }

    @Test
    public void withoutNetworkItShowsTheToastAndNoSignOut() {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the activity is built, so its creation already sees the
        // device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity album = Robolectric.buildActivity(FacebookAlbumActivity.class).setup().get();
        assertEquals(album.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, album.findViewById(R.id.sign_out_btn).getVisibility());
    }

    @Test
    public void albumsThenPhotosFromTheServerFillTheGridAndAPhotoIsReturned() throws Exception {
        Activity picker = Robolectric.buildActivity(SourceSelectActivity.class, new Intent().putExtra("SelectIndex", 1)).setup().get();
        File file = new File(picker.getCacheDir(), "thumbnail.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        sPicture = Uri.fromFile(file).toString();
        // The token string matches what GraphServer accepts.
        AccessToken.setCurrentAccessToken(new AccessToken("signed-in", "YOUR_FACEBOOK_APP_ID", "100",
                Arrays.asList("user_photos"), null, null, null, null));

        picker.findViewById(R.id.sourceFacebookImageButton).performClick();
        Activity album = Device.follow(picker).get();
        GridView grid = album.findViewById(R.id.grid_view);
        waitForItems(grid, 2);
        // Long album names are shortened: "Summer holidays in Kyoto" becomes its first 14
        // characters, "Summer holiday", plus "...". "Cats" is short and shows unchanged.
        assertEquals("Summer holiday...", ((TextView) cell(grid, 0).findViewById(R.id.item_text)).getText().toString());
        assertEquals("Cats", ((TextView) cell(grid, 1).findViewById(R.id.item_text)).getText().toString());

        cell(grid, 1).performClick();
        // The title switches to photos as soon as the album is tapped, before its photos arrive.
        assertEquals("FACEBOOK PHOTOS", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
        waitForItems(grid, 1);
        // Photo cells hide the text container that album cells use for the name.
        assertEquals(View.INVISIBLE, cell(grid, 0).findViewById(R.id.txt_container).getVisibility());

        album.onBackPressed();
        // Back from the photos shows the two albums again at once, before any later reply could
        // arrive.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("FACEBOOK ALBUMS", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());

        // photos that come after back has left the album don't replace the albums
        cell(grid, 1).performClick();
        // Back is pressed before the photo reply can be handled. The following 100 × 10 ms of
        // idling lets the reply arrive, and the grid must still hold the two albums.
        album.onBackPressed();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            Device.idle();
        }
        assertEquals(2, grid.getAdapter().getCount());

        cell(grid, 1).performClick();
        waitForItems(grid, 1);
        // Tapping a photo sets RESULT_OK with the photo's source URL as FB_PHOTO_URL and finishes
        // the activity.
        cell(grid, 0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals("https://photos.example/cat.jpg", shadowOf(album).getResultIntent().getStringExtra("FB_PHOTO_URL"));
        assertTrue(album.isFinishing());
    }
}
