/*
 * Lets the user pick a face photo from the camera, the media picker or a Facebook album screen,
 * and shows it behind one of four mask images chosen by an index in the launching intent. onClick
 * starts each source under its own request code, and onActivityResult decodes the image, writes it
 * to source.jpg in the tmp files directory and enables OK. On OK the photo container is rendered
 * as displayed, cropped, scaled to the mask resource's size, composited with the mask and written
 * to that same file, whose path goes back to the caller. The camera path needs camera and storage
 * permission first, and mImageUri survives activity recreation through the saved instance state.
 */
package com.velvavan.ninjame.controller;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.LayoutHelper;
import com.velvavan.ninjame.util.FileSysUtil;
import com.velvavan.ninjame.util.ImageCache;
import com.velvavan.ninjame.util.ImageObject;
import com.velvavan.ninjame.util.ImageUtil;
import com.velvavan.ninjame.util.ViewUtil;
import com.velvavan.ninjame.view.GestureImageView;

import java.io.File;
import java.io.InputStream;

/**
 * 表情画像選択
 * 
 * 表情画像の選択
 *
 */
public class SourceSelectActivity extends AppCompatActivity implements
        View.OnClickListener {

    /** Permissions */
    private static final int REQUEST_CAMERA_PERMISSION = 0x7777;
    /**
     * Separate codes let onRequestPermissionsResult tell which dialog answered; a grant under
     * either code leads back to showCamera.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 0x6666;

    /** logging */
    private static final String TAG = SourceSelectActivity.class.getName();

    /** Request codes */
    private static final int REQUEST_PICK_CONTENT = 0x1111;
    /**
     * onActivityResult branches on these codes, and REQUEST_CAMERA also decides whether a
     * cancelled result deletes the pending MediaStore row.
     */
    private static final int REQUEST_CAMERA       = 0x8888;
    private static final int REQUEST_FACEBOOK_ALBUM = 0x9999;

    /** 画像縮小時の最大ピクセル */
    private final int MP_IMAGE_MAX_PIXEL=640;

    /** Views */
    private RelativeLayout baseLayout;
    /**
     * Touch area that dims the mask while it is pressed; see onTouchEvent.
     */
    private RelativeLayout maskImgVContainer;
    /**
     * Holds the gesture photo view, and its drawing cache is what OK crops, so the result follows
     * what is shown on screen rather than the decoded bitmap.
     */
    private RelativeLayout userPhotoContainer;

    private ImageView maskImgView;

    private ImageButton sourceCameraBtn;
    private ImageButton sourceAlbumBtn;
    private ImageButton sourceFacebookBtn;
    private ImageButton backBtn;
    private ImageButton okBtn;

    /**
     * Created in code and added to userPhotoContainer with MATCH_PARENT on both sides, so it fills
     * the container.
     */
    private GestureImageView userPhotoImgView;

    /** Camera image uri */
    private Uri mImageUri;

    /**
     * Last bitmap decoded from the camera or the album; the Facebook path sets the view directly
     * and leaves this field alone.
     */
    private Bitmap mTargetPhoto = null;

    /** Layout initialized flag */
    private boolean mIsInitializedLayout;

    /**
     * One output file shared by every source: each picked photo overwrites it, and OK overwrites
     * it again with the composited result.
     */
    private File mSourceFile;

    /**
     * Indexed by the EX_DATA_KEY_SELECT_IDX extra, so that value must be 0 to 3 or onCreate throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] maskImageResIds =
            new int[] {
            R.drawable.img_mask_orange,
            R.drawable.img_mask_red,
            R.drawable.img_mask_purple,
            R.drawable.img_mask_pink
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "SourceSelect onCreate");

        setContentView(R.layout.activity_source_select);

        baseLayout = (RelativeLayout)findViewById(R.id.baseLayout);
        // The listener fires on every layout pass; mIsInitializedLayout limits the resize to the
        // first pass, once view sizes are known.
        baseLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!mIsInitializedLayout) {
                            mIsInitializedLayout = true;

                            // Resize baseLayout
                            LayoutHelper.resizeBaseLayout(SourceSelectActivity.this, baseLayout,
                                    R.drawable.img_sourceselectviewcontroller_bg, false);

                        }
                    }
                }
        );

        maskImgVContainer = (RelativeLayout)findViewById(R.id.maskImgVContainer);

        userPhotoContainer = (RelativeLayout)findViewById(R.id.userPhotoContainer);

        // Reference UI objects
        maskImgView = (ImageView)findViewById(R.id.maskImageView);
        sourceCameraBtn = (ImageButton)findViewById(R.id.sourceCameraImageButton);
        sourceAlbumBtn = (ImageButton)findViewById(R.id.sourceAlbumImageButton);
        sourceFacebookBtn = (ImageButton)findViewById(R.id.sourceFacebookImageButton);
        backBtn = (ImageButton)findViewById(R.id.sourceBackImageButton);
        okBtn = (ImageButton)findViewById(R.id.sourceOKImageButton);

        // Get variables
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras, since b is used unchecked; an absent key reads
        // as 0, which selects the first mask.
        int selectIndex = b.getInt(Const.EX_DATA_KEY_SELECT_IDX);

        // Set the selected mask image
        maskImgView.setImageResource(maskImageResIds[selectIndex]);

        userPhotoImgView = new GestureImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        userPhotoImgView.setLayoutParams(layoutParams);
        userPhotoContainer.addView(userPhotoImgView);

        // Set action listener to objects
        sourceCameraBtn.setOnClickListener(this);
        sourceAlbumBtn.setOnClickListener(this);
        sourceFacebookBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // OK stays disabled until a successful result reaches the end of onActivityResult.
        ViewUtil.setEnableWithLooks(okBtn, false);

        // Source image file in the tmp directory
        mSourceFile = new File(FileSysUtil.getFilesSubDir(this, "tmp"), "source.jpg");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent screen name for analyzing Access Number
        ((MPApplication) getApplication()).sendScreenView("SourceSelectScreen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ImageCache is a singleton, so images cached by the Facebook path are dropped when this
        // screen is destroyed.
        ImageCache.getInstance().clear();
    }

    /**
     * 履歴の保存
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mImageUri != null) {
            // The camera app may run while this activity is destroyed; without this, the recreated
            // activity would have no URI to read the photo from.
            savedInstanceState.putString("EXTRA_IMAGE_URI", mImageUri.toString());
            Log.i(TAG, "saved: " + mImageUri);
        }
    }

    /**
     * 履歴の復元
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String imageUriStr = savedInstanceState.getString("EXTRA_IMAGE_URI");
        if (imageUriStr != null) {
            mImageUri = Uri.parse(imageUriStr);
            Log.i(TAG, "restored: " + mImageUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed camera result deletes the pending MediaStore entry that showCamera
        // inserted, so no empty image row is left behind.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CAMERA && mImageUri != null) {
                getContentResolver().delete(mImageUri, null, null);
                mImageUri = null;
            }
            return;
        }

        /* カメラ */
        if (requestCode == REQUEST_CAMERA) {
            // Falls back to the URI in the result intent only when no pending URI is held.
            if (mImageUri == null && data != null) {
                mImageUri = data.getData();
            }
            // The result is null when opening or decoding fails, since getTargetBitmapFromCamera
            // catches every exception; nothing is placed then.
            mTargetPhoto = getTargetBitmapFromCamera(mImageUri);
            if (mTargetPhoto == null) {
                return;
            }

            // The downsampled bitmap, not the full camera file, is written as JPEG to mSourceFile
            // before being shown.
            FileSysUtil.savePicture(SourceSelectActivity.this, mTargetPhoto, Bitmap.CompressFormat.JPEG, mSourceFile);
            userPhotoImgView.setImageBitmap(mTargetPhoto);
        }
        /* アルバム */
        else if(requestCode == REQUEST_PICK_CONTENT) {
            // A picker result without a content URI is ignored, leaving the photo and the OK
            // button as they were.
            if (data == null || data.getData() == null) {
                return;
            }

            mTargetPhoto = getTargetBitmapFromAlbum(requestCode, data);
            if (mTargetPhoto == null) {
                return;
            }

            FileSysUtil.savePicture(SourceSelectActivity.this, mTargetPhoto, Bitmap.CompressFormat.JPEG, mSourceFile);
            userPhotoImgView.setImageBitmap(mTargetPhoto);
        }
        /*
         * Facebook Friends REQ_CODE
         */
        else if (requestCode == REQUEST_FACEBOOK_ALBUM) {

            Log.i("Fb:", "Did finish picking facebook photo");

            // data is read unchecked here, so the Facebook screen must return an intent carrying
            // FB_PHOTO_URL.
            String url = data.getStringExtra("FB_PHOTO_URL");
            // The image loads asynchronously and is set through runOnUiThread, because views must
            // be touched on the UI thread; a failure leaves the photo view unchanged, and this
            // path writes nothing to mSourceFile.
            ImageCache.getInstance().getImage(url, false, new ImageCache.OnLoadImageListener() {
                @Override
                public void onCompleted(final ImageObject image) {
                    SourceSelectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userPhotoImgView.setImageBitmap(image.getBitmap());
                        }
                    });
                }

                @Override
                public void onFailed() {

                }
            });
        }

        // Reached after every successful result not returned early above, including the Facebook
        // path before its image has finished loading.
        ViewUtil.setEnableWithLooks(okBtn, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays; it is taken as cancelled.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION: {
                // Each request asks for exactly one permission, so any other array size is treated
                // as an error.
                if (permissions.length != 1 || grantResults.length != 1) {
                    throw new RuntimeException("Error on requesting write storage permission.");
                }
                // showCamera checks both permissions again, so granting camera access can
                // immediately bring up the storage request next.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // success!
                    showCamera();
                } else {
                    // failure
                    Toast.makeText(SourceSelectActivity.this, getString(R.string.PermissionDenied), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION: {
                if (permissions.length != 1 || grantResults.length != 1) {
                    throw new RuntimeException("Error on requesting camera permission.");
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // success!
                    showCamera();
                } else {
                    // failure
                    Toast.makeText(SourceSelectActivity.this, getString(R.string.CameraPermissionNotGranted), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /* ====================================================== */
    // Click events
    /* ====================================================== */

    /**
     * タッチイベント
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event goes through normal dispatch first and then to onTouchEvent, so the mask
        // dimming sees touches that child views consume; only onTouchEvent's result is returned.
        super.dispatchTouchEvent(event);
        return onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean maskInside = ViewUtil.pointIsInsideOfView(maskImgVContainer, event.getX(), event.getY());
        boolean okInside = ViewUtil.pointIsInsideOfView(okBtn, event.getX(), event.getY());

        // A press inside the mask area but not on OK dims the mask to half opacity; any lift or
        // cancel restores full opacity.
        if(maskInside && !okInside && event.getAction() == MotionEvent.ACTION_DOWN) {
                maskImgView.setAlpha(0.5f);
        } else if(event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                maskImgView.setAlpha(1.0f);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if(v==sourceCameraBtn){
            ((MPApplication) getApplication()).sendEvent("face", "source", "camera");
            showCamera();
        }
        /* アルバム */
        else if(v==sourceAlbumBtn){
            ((MPApplication) getApplication()).sendEvent("face", "source", "album");
            // The chosen item's URI comes back in data under REQUEST_PICK_CONTENT.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            startActivityForResult(intent, REQUEST_PICK_CONTENT);
        }
        /* Facebook */
        else if(v==sourceFacebookBtn){
            ((MPApplication) getApplication()).sendEvent("face", "source", "fb_album");
            Intent intent = new Intent(SourceSelectActivity.this,FacebookAlbumActivity.class);
            // onActivityResult expects the result of this screen to carry FB_PHOTO_URL.
            intent.putExtra("mode", "REQUEST_MODE_FRIENDS");
            startActivityForResult(intent, REQUEST_FACEBOOK_ALBUM);
        }
        /* Back button */
        else if(v==backBtn){
            // Backing out returns RESULT_CANCELED with an empty intent and no source path.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        /* OK button */
        else if(v==okBtn){
            // Generate compositive image
            userPhotoContainer.setDrawingCacheEnabled(true);
            // The drawing cache captures the container as it is displayed, so the crop reflects
            // how the photo is currently placed in the view.
            Bitmap userImageViewBitmap = userPhotoContainer.getDrawingCache();
            Bitmap maskImage = BitmapFactory.decodeResource(getResources(), R.drawable.maskimage);

            // Map what should be appear
            float trimmingAreaXRatio = 0.11369863f;
            float trimmingAreaWidthRatio = 0.7013699f;
            float trimmingAreaHeightRatio = 0.8f;

            // For a 1000 by 1000 capture, x = 113, w = 701 and h = 800, so the region covers
            // columns 113 to 813 starting from the top row.
            int x = (int)(userImageViewBitmap.getWidth() * trimmingAreaXRatio);
            int y = 0;
            int w = (int)(userImageViewBitmap.getWidth() * trimmingAreaWidthRatio);
            int h = (int)(userImageViewBitmap.getHeight() * trimmingAreaHeightRatio);

            Bitmap croppedBitMap = Bitmap.createBitmap(userImageViewBitmap, x, y, w, h);
            // The crop is stretched to exactly the mask's pixel size, without filtering and
            // without keeping its aspect ratio, so both bitmaps passed to compositeRGBA have the
            // same size.
            croppedBitMap = Bitmap.createScaledBitmap(croppedBitMap, maskImage.getWidth(), maskImage.getHeight(), false);

            ImageUtil.compositeRGBA(croppedBitMap, maskImage, true);

            // Replaces the photo written by onActivityResult with the composited result.
            FileSysUtil.savePicture(SourceSelectActivity.this, croppedBitMap, Bitmap.CompressFormat.PNG, mSourceFile);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            // The path extra is added only when the file exists, so a failed save still returns
            // RESULT_OK, but without EX_DATA_KEY_SOURCE_PATH.
            if(mSourceFile.exists()) {
                String sourcePath = mSourceFile.getPath();

                bundle.putString(Const.EX_DATA_KEY_SOURCE_PATH, sourcePath);
                intent.putExtras(bundle);
            }

            setResult(RESULT_OK, intent);

            finish();
        }
    }

    // Show camera
    private void showCamera() {

        // Check Camera Permission
        if (!checkCameraPermission() || !checkStoragePermission()) {
            // A missing permission starts a request and returns; onRequestPermissionsResult calls
            // showCamera again after a grant.
            return;
        }

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // An image row is inserted first so the camera writes its full-size output to a known URI;
        // mImageUri holds it until onActivityResult reads it or deletes it.
        mImageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    // Get bitmap from camera
    private Bitmap getTargetBitmapFromCamera(Uri imageUri){
        Log.i(TAG, "URI from camera: " + imageUri);

        Bitmap photoPicture = null;
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, and the stream is then reopened because
            // that decode consumed it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // The sample size is one more than the larger count of whole 640-pixel spans, e.g.
            // 4032 by 3024 gives max(6 + 1, 4 + 1) = 7, while an image under 640 pixels on both
            // sides gets 1 and is not reduced.
            int halfScale = Math.max((options.outWidth / MP_IMAGE_MAX_PIXEL) + 1,
                    (options.outHeight / MP_IMAGE_MAX_PIXEL) + 1);

            options.inJustDecodeBounds = false;
            options.inSampleSize = halfScale;

            inputStream = getContentResolver().openInputStream(imageUri);

            photoPicture = BitmapFactory.decodeStream(
                    inputStream,      // InputStream
                    null,             // Rect
                    options           // BitmapFactory.Options
            );
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return photoPicture;
    }

    // Get bitmap from album
    private Bitmap getTargetBitmapFromAlbum(int requestCode, Intent data){
        Bitmap photoPicture = null;

        Uri uri = data.getData();
        Log.i("NinjaMe", "Uri: " + uri);

        // The only caller passes REQUEST_PICK_CONTENT, so this branch is the one that runs; the
        // else branch instead reads a file path from the MediaStore DATA column.
        if (requestCode == REQUEST_PICK_CONTENT) {
            final int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;

            try {
                // Sampled down like the camera path, so a large photo isn't decoded at full size.
                photoPicture = getTargetBitmapFromCamera(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            String[] columns = {MediaStore.Images.Media.DATA};
            ContentResolver cr = getContentResolver();
            Cursor c = cr.query(uri, columns, null, null, null);

            c.moveToFirst();
            String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));

            Log.i("NinjaMe", "album path: " + path);

            File file = new File(path);

            // A path with no file behind it returns null before any decode.
            if(file.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // Same sampling rule as in getTargetBitmapFromCamera.
                int halfScale = Math.max((options.outWidth/MP_IMAGE_MAX_PIXEL)+1, (options.outHeight/MP_IMAGE_MAX_PIXEL)+1);

                // should be false
                options.inJustDecodeBounds = false;
                options.inSampleSize = halfScale;

                photoPicture = BitmapFactory.decodeFile(path, options);
            }
            else{
                return null;
            }
        }

        return photoPicture;
    }

    /**
     * ストレージパーミッション引き出し
     * @return パーミッションを持っていたらtrue, 持っていなかったらfalse
     */
    private boolean checkStoragePermission() {
        // Check for storage permission
        int permissionCheck = ActivityCompat.checkSelfPermission(SourceSelectActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Requesting returns at once; the answer arrives later in onRequestPermissionsResult under
        // REQUEST_WRITE_STORAGE_PERMISSION.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // パーミッションも申請ダイアログを呼び出す
            ActivityCompat.requestPermissions(SourceSelectActivity.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_WRITE_STORAGE_PERMISSION);
            return false;
        }
        return true;
    }

    private boolean checkCameraPermission() {
        // Check for Camera Plugin permission
        int permissionCheck = ActivityCompat.checkSelfPermission(SourceSelectActivity.this, Manifest.permission.CAMERA);
        // As with storage, the answer comes back asynchronously, here under
        // REQUEST_CAMERA_PERMISSION, and showCamera returns in the meantime.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            // Not having permission
            ActivityCompat.requestPermissions(SourceSelectActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return false;
        }
        return true;
    }
}
