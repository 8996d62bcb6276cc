/*
 * Lets the user browse their Facebook albums in a grid, open one to see its photos, and pick a
 * photo. The picked photo's source URL goes back to the calling activity as the "FB_PHOTO_URL"
 * extra with RESULT_OK. onCreate sizes the grid, then either requests albums at once or logs in
 * first and requests them in the login callback. FBManager delivers albums and photos through the
 * two completion callbacks, which pass lists to the shared FacebookImageAdapter on the UI thread.
 * mRequestMode decides what a tap does and what back does: in PHOTOS mode, back shows the cached
 * albums again instead of closing.
 */
package com.velvavan.ninjame.controller;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.model.FBAlbum;
import com.velvavan.ninjame.model.FBManager;
import com.velvavan.ninjame.model.FBPhoto;
import com.velvavan.ninjame.util.DeviceUtil;
import com.velvavan.ninjame.util.ImageObject;

import java.util.ArrayList;
import java.util.List;

public class FacebookAlbumActivity extends AppCompatActivity
        implements FacebookImageAdapter.OnClickFBItemListener, FBManager.OnRequestFBPhotoslistener, FBManager.OnRequestFBAlbumsListener {

    private final static String TAG = "FacebookAlbumActivity";
    /**
     * NUM_ITEMS is the number of grid columns. SPACE_ITEMS is the pixel gap used both for spacing
     * between cells and for the grid's padding.
     */
    private final int NUM_ITEMS = 5;
    private final int SPACE_ITEMS = 30;

    private FacebookImageAdapter mAdapter;
    private GridView mGridView;
    private List<FBAlbum> mListAlbums;
    private List<FBPhoto> mListPhotos;
    private TextView mTitleView;
    private Button mSignOutBtn;

    // FB Album/Photos request mode
    public enum RequestMode {
        ALBUMS,
        PHOTOS
    }
    /**
     * Becomes PHOTOS as soon as an album is tapped, before its photos arrive, and returns to
     * ALBUMS only through back.
     */
    private RequestMode mRequestMode = RequestMode.ALBUMS;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_album);

        mTitleView = (TextView) findViewById(R.id.albumTitle);
        mRequestMode = RequestMode.ALBUMS;
        mTitleView.setText("FACEBOOK ALBUMS");
        mSignOutBtn = (Button)findViewById(R.id.sign_out_btn);

        // Create an images grid view which is resized by screen size
        Display disp = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        int dispW = point.x;
        // Six gaps are taken from the screen width: left and right padding plus four gaps between
        // five columns. The rest is split five ways. For example, a 1080 px wide screen gives
        // (1080 - 180) / 5 = 180 px cells.
        int colW = (dispW - SPACE_ITEMS*6)/NUM_ITEMS;

        mAdapter = new FacebookImageAdapter(this, this);
        // Cells are square and match the column width, so the adapter's layout params fill each
        // column exactly.
        mAdapter.setSize(colW, colW);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setColumnWidth(colW);
        mGridView.setVerticalSpacing(SPACE_ITEMS);
        mGridView.setHorizontalSpacing(SPACE_ITEMS);
        mGridView.setPadding(SPACE_ITEMS, SPACE_ITEMS, SPACE_ITEMS, SPACE_ITEMS);
        mGridView.setAdapter(mAdapter);

        mListAlbums = new ArrayList<>();
        mListPhotos = new ArrayList<>();

        // check network is ready
        if ( DeviceUtil.isNetworkReady(this) ) {
            // check facebook is login
            if ( FBManager.getInstance().isLoggedIn() ) {
                mSignOutBtn.setVisibility(View.VISIBLE);
                FBManager.getInstance().requestAlbums(this);
            } else {
                // is not login in facebook
                // not display sign out button
                mSignOutBtn.setVisibility(View.INVISIBLE);
                // Cancel and error do nothing, so the grid stays empty and the sign-out button
                // stays hidden until a successful login.
                FBManager.getInstance().login(this);
                FBManager.getInstance().setLoginListener(new FacebookCallback<LoginResult>(){
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult){
                        // After login, request albums from server
                        FBManager.getInstance().requestAlbums(FacebookAlbumActivity.this);
                        // display sign out button
                        mSignOutBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // not display sign out button
            mSignOutBtn.setVisibility(View.INVISIBLE);
            // error message for not network
            Toast.makeText(this, getText(R.string.error_network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MPApplication application = (MPApplication) getApplication();
        application.sendScreenView("FacebookAlbumScreen");
    }

    @Override
    protected void onDestroy() {
        // Drops the login callback, which references this activity, from FBManager once the
        // activity is destroyed.
        FBManager.getInstance().setLoginListener( null );
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to FBManager first, then to the default handling.
        FBManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Rebuilds the grid from mListAlbums, kept from the last album response, so going back
        // needs no new request. It also clears the photo list.
        if ( mRequestMode == RequestMode.PHOTOS ) {
            List<ImageObject> itemObjs = new ArrayList<>();
            // show albums
            for (FBAlbum item : mListAlbums) {
                itemObjs.add(item);
            }
            mAdapter.setData(itemObjs);
            mAdapter.notifyDataSetChanged();
            if (mListPhotos != null) {
                mListPhotos.clear();
            }
            mRequestMode = RequestMode.ALBUMS;
            mTitleView.setText("FACEBOOK ALBUMS");
        } else {
            // normal back press action
            super.onBackPressed();
        }
    }

    /**
     * OnClickFBItemListener
     */
    @Override
    public void onFBItemClicked(View view, ImageObject imgObj, int position) {

        if ( mRequestMode == RequestMode.ALBUMS ) {
            FBAlbum albumObj = (FBAlbum) imgObj;
            if (albumObj != null) {
                // request photos in albums from server

                FBManager.getInstance().requestPhotos(albumObj.getId(), this);

                // clear current items and to request photos
                mAdapter.setData(null);
                mAdapter.notifyDataSetChanged();

                mRequestMode = RequestMode.PHOTOS;
                mTitleView.setText("FACEBOOK PHOTOS");
            }
        } else if ( mRequestMode == RequestMode.PHOTOS ) {
            // completed to select image
            FBPhoto photoObj = (FBPhoto) imgObj;
            if (photoObj != null) {
                // send result to caller activity
                Intent data = new Intent();
                data.putExtra("FB_PHOTO_URL", photoObj.getSrcUrl());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * callback function :  OnRequestFBPhotoslistener
     */
    @Override
    public void onRequestFBPhotosCompleted(boolean success, List<FBPhoto> fbPhotos) {
        if ( success ) {
            // The list is stored on the callback's thread and read inside run on the UI thread.
            mListPhotos = fbPhotos;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    // Photos that arrive after back has shown the albums again are dropped.
                    if (mRequestMode != RequestMode.PHOTOS) {
                        return;
                    }
                    List<ImageObject> listObjs = new ArrayList<>();
                    for (FBPhoto item : mListPhotos) {
                        listObjs.add(item);
                    }
                    mAdapter.setData(listObjs);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * callback function :  OnRequestFBAlbumsListener
     */
    @Override
    public void onRequestFBAlbumsCompleted(boolean success, List<FBAlbum> fbAlbums) {
        if ( success ) {
            // Unlike the photo callback, this one has no mode check. A response applies whatever
            // the current mode is.
            mListAlbums = fbAlbums;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    List<ImageObject> listObjs = new ArrayList<>();
                    for (FBAlbum item : mListAlbums) {
                        listObjs.add(item);
                    }
                    mAdapter.setData(listObjs);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * onClick : back button
     */
    public void onClickBackBtn(View view) {
        // The layout's back button takes the same path as the hardware back, so it also returns
        // from photos to albums first.
        onBackPressed();
    }

    /**
     * onClick : sign out facebook button
     */
    public void onClickFBSignOutBtn(View view) {
        // finish runs without setResult, so the caller receives the default RESULT_CANCELED and no
        // URL.
        FBManager.getInstance().logout();
        finish();
    }
}
