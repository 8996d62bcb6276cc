/*
 * Wraps the Facebook SDK for login, for listing the user's albums and photos through Graph API
 * requests, and for sharing a local video through the share dialog. One CallbackManager per
 * instance receives login results. Callers register a listener with setLoginListener and must
 * forward their onActivityResult here for that listener to fire. requestAlbums and requestPhotos
 * run asynchronously and pass the parsed list to the listener, with result false only when the
 * response has no JSON body.
 */
package com.velvavan.ninjame.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBManager {
    private final String TAG = "FBManager";
    private CallbackManager mCallbackMgr;

    private static FBManager sInstance;
    public static FBManager getInstance(){
        if(sInstance == null){
            sInstance = new FBManager();
        }
        return sInstance;
    }

    public FBManager(){
        // Each FBManager has its own CallbackManager, so setLoginListener and onActivityResult
        // must be called on the same instance.
        mCallbackMgr = CallbackManager.Factory.create();
    }

    public boolean isLoggedIn(){
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A cached token that has expired counts as logged out.
        return token != null && !token.isExpired();
    }

    public void setLoginListener(FacebookCallback<LoginResult> callback){
        // Registers with the SDK's LoginManager singleton; the callback fires only when results
        // are fed through onActivityResult below.
        LoginManager.getInstance().registerCallback(mCallbackMgr, callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        mCallbackMgr.onActivityResult(requestCode, resultCode, data);
    }

    public void login(Activity activity){
        // Asks for the user_photos read permission that the album and photo requests use.
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Arrays.asList("user_photos")
        );
    }

    public void logout(){
        LoginManager.getInstance().logOut();
    }


    public interface OnRequestFBAlbumsListener{
        public void onRequestFBAlbumsCompleted(boolean result, List<FBAlbum> albums);
    }
    public void requestAlbums(final OnRequestFBAlbumsListener listener){
        // Uses whatever token is current when the request is built; the fields list asks only for
        // name and picture, and the Graph API also returns id.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums?fields=name,picture",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        List<FBAlbum> albums = parseAlbums(response);
                        if(listener != null){
                            // A null list (no JSON body) reports false; a list cut short by a JSON
                            // error still reports true.
                            listener.onRequestFBAlbumsCompleted(albums != null, albums);
                        }
                    }
                }
        );
        request.executeAsync();
    }

    public interface OnRequestFBPhotoslistener{
        public void onRequestFBPhotosCompleted(boolean result, List<FBPhoto> photos);
    }
    public void requestPhotos(String id, final OnRequestFBPhotoslistener listener){
        // id is an album ID from requestAlbums; picture and source give a thumbnail URL and a
        // full-size URL.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                id+"/photos?fields=picture,source",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        List<FBPhoto> photos = parsePhotos(response);
                        if(listener != null){
                            listener.onRequestFBPhotosCompleted(photos != null, photos);
                        }
                    }
                }
        );
        request.executeAsync();
    }

    private List<FBAlbum> parseAlbums(GraphResponse response){
        // getJSONObject returns null when the request failed or the body is not a JSON object, and
        // that null becomes the failure signal.
        JSONObject json = response.getJSONObject();
        if(json == null) return null;

        List<FBAlbum> albums =  new ArrayList<FBAlbum>();
        try {
            JSONArray data = json.getJSONArray("data");
            // Stops at the first item with a missing field; items parsed before it are kept and
            // the rest are dropped.
            for(int i = 0 ; i < data.length() ; i++){
                JSONObject item = data.getJSONObject(i);
                String id = item.getString("id");
                String name = item.getString("name");
                // An album picture is nested as picture.data.url, whereas for photos picture is a
                // plain string.
                String url  = item.getJSONObject("picture")
                        .getJSONObject("data")
                        .getString("url");
                albums.add(new FBAlbum(id, name, url));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "parseAlbums: number of albums "+ albums.size());
        return albums;
    }

    private List<FBPhoto> parsePhotos(GraphResponse response){
        JSONObject json = response.getJSONObject();
        if(json == null) return null;

        List<FBPhoto> photos =  new ArrayList<FBPhoto>();
        try {
            JSONArray data = json.getJSONArray("data");
            for(int i = 0 ; i < data.length() ; i++){
                JSONObject item = data.getJSONObject(i);
                String id  = item.getString("id");
                String pic = item.getString("picture");
                String src = item.getString("source");
                // Photos carry no name, so an empty string goes to ImageObject.
                photos.add(new FBPhoto(id, "", pic, src));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "parsePhotos: number of photos "+ photos.size());
        return photos;
    }

    public void postVideo(String path, Activity activity){
        // Uri.fromFile gives a file URI for the local video; AUTOMATIC mode lets the SDK choose
        // how to show the dialog.
        Uri uri = Uri.fromFile(new File(path));
        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(uri)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(video)
                .build();
        new ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC);
    }
}
