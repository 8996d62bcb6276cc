/*
 * An Android screen that plays the finished movie and lets the user pick content, buy paid
 * content, and save or share the result as a video file. The movie plays in PreviewFragment: it
 * first fills the base layout, then shrinks into the slot of the switch-screen button. Selecting
 * content writes ContentManager.selectIndex and swaps the movie, or shows the purchase panel when
 * IabMPHelper reports the item unbought. Save, mail and Facebook act directly on an existing
 * output video, or else start an encode. The fragment reports progress to progressInEncoding and
 * ends in finishedEncoding, which runs the requested action. While mIsEncoding is set, every click
 * except cancel is ignored.
 */
package com.velvavan.ninjame.controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.velvavan.mpmovie.MpMovieIf;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.Content;
import com.velvavan.ninjame.model.ContentManager;
import com.velvavan.ninjame.model.FBManager;
import com.velvavan.ninjame.model.IabItemInfo;
import com.velvavan.ninjame.model.IabMPHelper;
import com.velvavan.ninjame.model.LayoutHelper;
import com.velvavan.ninjame.model.MpMovieWrapper;
import com.velvavan.ninjame.model.billing.SkuDetails;
import com.velvavan.ninjame.util.AdUtils;
import com.velvavan.ninjame.util.AnimUtil;
import com.velvavan.ninjame.util.DeviceUtil;
import com.velvavan.ninjame.util.FileSysUtil;
import com.velvavan.ninjame.util.ImageUtil;
import com.velvavan.ninjame.util.MPAdListener;
import com.velvavan.ninjame.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BuzzActivity extends AppCompatActivity implements View.OnClickListener,
        PreviewFragment.PreviewEventListener, IabMPHelper.IabHelperListener {

    /**
     * Log tag for this activity.
     */
    private static final String TAG = BuzzActivity.class.getName();
    /**
     * Guards the one-time sizing in the base layout's global layout listener, which is called
     * again on every layout pass.
     */
    private boolean mIsInitializedLayout;
    private RelativeLayout mBaseLayout;
    private ImageView mBgImg;
    private RelativeLayout mPreviewLayout;
    private LinearLayout mOtherUI;
    private Button mSwitchScreenBtn;
    private LinearLayout mPurchaseUI;
    private ImageButton mPurchaseImgBtn;
    private TextView mPurchaseTxtView;
    private LinearLayout mBuzzUI;
    private ImageButton mCreateAnotherBtn;
    private ImageButton mSaveButton;
    private ImageButton mBuzzMailBtn;
    private ImageButton mBuzzFacebookBtn;
    private RelativeLayout mEncodeLayout;
    private ImageButton mProgressCancelBtn;
    private ImageView mProgressImgView;
    private ImageView mSyurikenImgView;
    private ImageView mSyurikenExtraImgView;
    private SeekBar mEncodeSeekBar;
    private RelativeLayout mEncodeSeekbarLayout;
    private LinearLayout mContentListLayout;

    /**
     * Filled in onCreate from the ImageButton children of mContentListLayout, in child order; a
     * button's position here is the index stored in its tag and passed to selectContent and
     * moveSelectedContentUI.
     */
    private List<ImageButton> mContentButtons = new ArrayList<ImageButton>();
    /**
     * The six progress drawables loaded in onCreate; progressInEncoding picks one by encode
     * fraction, and the last one is shown on completion.
     */
    private List<Drawable> mProgressImages = new ArrayList<>();
    private IabMPHelper mIabMPHelper;

    private PreviewFragment mPreviewFragment;
    /**
     * True from encodeMovie until finishedEncoding or the cancel button clears it; click handlers
     * return early while it is set.
     */
    private boolean mIsEncoding = false;


    /**
     * Highlight image over the selected content button, created lazily once mSelectFrameLayout has
     * a width.
     */
    private ImageView mSelectedContentUI;
    private FrameLayout mSelectFrameLayout;

    /**
     * Set by saveVideoToGallery so that a save paused by a permission prompt can resume in
     * onRequestPermissionsResult; cleared after a completed save and after every permission
     * result.
     */
    private boolean mShouldSaveVideo;

    /**
     * Request code handed to IabMPHelper.requestBilling for the purchase flow.
     */
    public final static int PURCHASE_REQUEST_CODE = 2000;
    /**
     * Request code for the write-storage permission; onRequestPermissionsResult matches on it to
     * resume a pending save.
     */
    public static final short REQUEST_WRITE_STORAGE = 113;


    /**
     * Sets up views, listeners, the preview fragment, billing and ads. Sizing that needs measured
     * views waits for the first layout callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears ContentManager's output videos before any click can check
        // isAvailableCurrentOutputVideo.
        ContentManager.getInstance().deleteAllOutputVideo(this);

        setContentView(R.layout.activity_buzz);


        // base layout
        mBaseLayout = (RelativeLayout)findViewById(R.id.baseLayout);
        // The first layout pass sizes the base layout and then puts the preview in full screen.
        // The flag stops later passes from undoing a switch back to the thumbnail.
        mBaseLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mIsInitializedLayout) {
                    mIsInitializedLayout = true;
                    // Must run before fullScreenPreview, which reads the base layout's
                    // layout-params width and height as the full-screen size.
                    LayoutHelper.resizeBaseLayout(BuzzActivity.this, mBaseLayout, R.drawable.img_buzz_base, true);
                    fullScreenPreview(false);
                }
            }
        });


        mBgImg = (ImageView)findViewById(R.id.bgImage);

        // preview layout
        mPreviewLayout = (RelativeLayout)findViewById(R.id.previewLayout);
        mPreviewLayout.setVisibility(View.VISIBLE);
        // On each layout pass where the preview fills the base layout, the fragment's controls are
        // forced visible.
        mPreviewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isFullScreenPreview()) mPreviewFragment.mControlUI.setVisibility(View.VISIBLE);
            }
        });
        mOtherUI = (LinearLayout)findViewById(R.id.otherUI);
        mSwitchScreenBtn = (Button)findViewById(R.id.switchScreenBtn);

        mPurchaseUI = (LinearLayout)findViewById(R.id.purchaseUI);
        mPurchaseImgBtn = (ImageButton)findViewById(R.id.purchaseImgBtn);
        mPurchaseTxtView = (TextView)findViewById(R.id.purchaseTxtView);

        mBuzzUI = (LinearLayout)findViewById(R.id.buzzUI);
        mContentListLayout = (LinearLayout)findViewById(R.id.contentListLayout);
        mSelectFrameLayout = (FrameLayout)findViewById(R.id.selectFrameLayout);
        // createSelectedContentUI needs the frame's measured width, which is zero before layout,
        // so the overlay is built on the first layout pass; the null check keeps it to one.
        mSelectFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mSelectedContentUI == null) mSelectedContentUI = createSelectedContentUI();
            }
        });
        mCreateAnotherBtn = (ImageButton)findViewById(R.id.buzzCreateButton);
        mSaveButton = (ImageButton)findViewById(R.id.buzzSaveImgBtn);
        mBuzzMailBtn = (ImageButton)findViewById(R.id.buzzMailImgBtn);
        mBuzzFacebookBtn = (ImageButton)findViewById(R.id.buzzFacebookImgBtn);

        // encode layout
        mEncodeLayout = (RelativeLayout)findViewById(R.id.encodeLayout);
        mProgressCancelBtn = (ImageButton)mEncodeLayout.findViewById(R.id.progressCancelBtn);
        mProgressImgView = (ImageView)mEncodeLayout.findViewById(R.id.progressImgView);
        mSyurikenImgView = (ImageView)mEncodeLayout.findViewById(R.id.syurikenImgView);
        mSyurikenExtraImgView = (ImageView)mEncodeLayout.findViewById(R.id.syurikenExtraImgView);
        mEncodeSeekBar = (SeekBar)mEncodeLayout.findViewById(R.id.encodeSeekBar);
        mEncodeSeekbarLayout = (RelativeLayout) mEncodeLayout.findViewById(R.id.encodeSeekbarLayout);

        // create progress images
        for(int i=1; i<=6; i++) {
            int resId = getResources().getIdentifier(String.format("img_progress0%d", i), "drawable", getPackageName());
            Drawable drawable = getResources().getDrawable(resId);
            mProgressImages.add(drawable);
        }


        // set listeners
        // onClickListener
        mPreviewLayout.setClickable(true);
        mPreviewLayout.setOnClickListener(this);
        mSwitchScreenBtn.setOnClickListener(this);
        mCreateAnotherBtn.setOnClickListener(this);
        mPurchaseImgBtn.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        mBuzzMailBtn.setOnClickListener(this);
        mBuzzFacebookBtn.setOnClickListener(this);
        mProgressCancelBtn.setOnClickListener(this);
        // the seek bar only shows progress, so touches are swallowed
        mEncodeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Children that are not ImageButtons are skipped, so list indices count image buttons
        // only.
        for(int i=0; i<mContentListLayout.getChildCount(); i++) {
            if (mContentListLayout.getChildAt(i) instanceof ImageButton) {
                mContentButtons.add((ImageButton)mContentListLayout.getChildAt(i));
            }
        }
        for(int i=0; i<mContentButtons.size(); i++) {
            // Buttons past ContentManager.contentNum get no tag and no listener.
            if (i >= ContentManager.contentNum) break; // only display 4 content

            ImageButton btn = mContentButtons.get(i);
            // The tag carries the index that the click handler casts back and passes to
            // selectContent.
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored during an encode. Otherwise the saved-for-share and saved-for-mail
                    // flags are cleared before the selection changes.
                    if (mIsEncoding) return;
                    resetContentSavedFlag();
                    selectContent((int)view.getTag());
                }
            });
        }

        // Found through the framework fragment manager. Setting the listener routes the fragment's
        // callbacks (auto play, preview end, encode progress and finish) to this activity.
        mPreviewFragment = (PreviewFragment)getFragmentManager().findFragmentById(R.id.previewFragment);
        mPreviewFragment.previewEventListener = this;

        // prepare purchase items
        List<IabItemInfo> items = new ArrayList<>();
        items.add(new IabItemInfo(Const.getIABItemId(Const.IABItemType.Cake)));
        items.add(new IabItemInfo(Const.getIABItemId(Const.IABItemType.Wafu)));
        items.add(new IabItemInfo(Const.getIABItemId(Const.IABItemType.Building)));
        mIabMPHelper = new IabMPHelper(this, this, items);
        mIabMPHelper.setupBilling();

        // hasApp returns false when the Facebook app is missing or disabled; the button is then
        // disabled and shown as disabled.
        if (!hasApp("com.facebook.katana") ) {
            ViewUtil.setEnableWithLooks(mBuzzFacebookBtn, false);
        }


        // google ads
        if (!TopActivity.sInitialized) {
            MobileAds.initialize(BuzzActivity.this, "ca-app-pub-0000000000000000~0000000000");
        }

        AdView mAdView = (AdView)findViewById(R.id.adsBar);
        // Without a network the ad bar is GONE, so it takes no layout space and no request is
        // made.
        if (DeviceUtil.isNetworkReady(this)) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.loadAd(AdUtils.createAdRequest());
            mAdView.setAdListener(new MPAdListener());
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MPApplication)getApplication()).sendScreenView("BuzzScreen");

    }

    /**
     * Clears the encoding and saved flags, releases billing and removes output videos, mirroring
     * the clean-up in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Buzz:onDestroy");
        mIsEncoding = false;
        resetContentSavedFlag();
        mIabMPHelper.tearDownBilling();
        ContentManager.getInstance().deleteAllOutputVideo(this);
    }

    /**
     * FBManager sees every result first, which completes a login started in shareToFacebook. The
     * billing helper gets the result next, and only a result it does not handle reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /// connect with facebook
        FBManager.getInstance().onActivityResult(requestCode, resultCode, data);

        /// purchase item
        if (!mIabMPHelper.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The save resumes only for this request code and only when the first permission is
        // granted. The path is read again from ContentManager rather than kept from the original
        // call.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mShouldSaveVideo) {
                    String movie = ContentManager.getInstance().getCurrentOutputVideoPath(this);
                    saveVideoToGallery(movie);
                }
            }
        }

        // Cleared whatever the request code or outcome, so a denied prompt drops the pending save.
        mShouldSaveVideo = false;
        // The preview fragment asks through this activity too, for its pending snapshot.
        mPreviewFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Back stops and clears the preview, resets the saved flags and opens TopActivity without
     * default data. For this key super is not called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mPreviewFragment.stopMovie();
            mPreviewFragment.clearMovie();
            resetContentSavedFlag();
            Intent intent = new Intent(BuzzActivity.this, TopActivity.class);
            intent.putExtra(Const.EX_DATA_KEY_SET_DEFAULT_DATA, false);
            startActivity(intent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches on view identity. moviePath and savedVideo are read once, before dispatch. For
     * save, mail and Facebook, an available output video is used at once; otherwise encodeMovie
     * starts, and finishedEncoding runs the same action when the encode ends.
     */
    @Override
    public void onClick(View v) {

        // During an encode only the cancel button gets through.
        if (mIsEncoding && v != mProgressCancelBtn) return;

        String moviePath = ContentManager.getInstance().getCurrentOutputVideoPath(this);
        Boolean savedVideo = ContentManager.getInstance().isAvailableCurrentOutputVideo(this);

        if (v == mSwitchScreenBtn) {
            fullScreenPreview(true);
        }
        else if (v == mPreviewLayout) {
            // Tapping the preview toggles the fragment's control overlay between visible and
            // invisible.
            if (mPreviewFragment.mControlUI.getVisibility() == View.VISIBLE) {
                mPreviewFragment.mControlUI.setVisibility(View.INVISIBLE);
            } else {
                mPreviewFragment.mControlUI.setVisibility(View.VISIBLE);
            }
        }
        else if (v == mCreateAnotherBtn) {

            ((MPApplication)getApplication()).sendEvent("ui", "button_tapped", "create");

            // Same steps as the back key: the preview is stopped and cleared before TopActivity
            // opens.
            mPreviewFragment.stopMovie();
            mPreviewFragment.clearMovie();
            resetContentSavedFlag();
            Intent intent = new Intent(this, TopActivity.class);
            intent.putExtra(Const.EX_DATA_KEY_SET_DEFAULT_DATA, false);
            startActivity(intent);
        }
        else if (v == mPurchaseImgBtn) {
            purchaseContent();
        }
        else if (v == mSaveButton) {
            if (savedVideo) {
                saveVideoToGallery(moviePath);
            } else {
                encodeMovie(Const.ReqShareType.None, moviePath);
            }
        }
        else if (v == mBuzzMailBtn) {
            if (savedVideo) {
                shareToMail(moviePath);
            } else {
                encodeMovie(Const.ReqShareType.Mail, moviePath);
            }
        }
        else if (v == mBuzzFacebookBtn) {
            if (savedVideo) {
                shareToFacebook(moviePath);
            } else {
                encodeMovie(Const.ReqShareType.Facebook, moviePath);
            }
        }
        else if (v == mProgressCancelBtn) {

            ((MPApplication)getApplication()).sendEvent("contents", "encode_canceled", "");

            // Cancel clears the flag first, then stops the fragment's encode and hides the encode
            // screen. Reselecting the current content restarts its playback, and the preview
            // returns to the thumbnail without animation.
            mIsEncoding = false;
            mPreviewFragment.finishEncoding();
            showEncodeLayout(false);
            selectContent(ContentManager.getInstance().selectIndex);
            normalScreenPreview(false);
        }
    }

    //******** UI ********
    private void showEncodeLayout(boolean show) {

        // Showing resets the spinning image to the left edge and hides the seek bar thumb. mutate
        // keeps the alpha change from reaching other users of the same drawable state. The
        // background and base layout are hidden while the encode screen is up.
        if (show) {
            // show ui
            mEncodeLayout.setVisibility(View.VISIBLE);
            mSyurikenImgView.setVisibility(View.VISIBLE);
            mSyurikenImgView.setX(0);
            mEncodeSeekbarLayout.setVisibility(View.VISIBLE);
            mSyurikenExtraImgView.setVisibility(View.INVISIBLE);
            mEncodeSeekBar.getThumb().mutate().setAlpha(0);

            // hide other ui
            mBgImg.setVisibility(View.INVISIBLE);
            mBaseLayout.setVisibility(View.INVISIBLE);
        }
        else {
            // hide ui
            mEncodeLayout.setVisibility(View.GONE);
            // Stops any animation on the spinning image, such as the one started in encodeMovie.
            mSyurikenImgView.clearAnimation();

            mBgImg.setVisibility(View.VISIBLE);
            mBaseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grows the preview to the base layout's size, taken from its layout params. Animated, it
     * scales about the top-left corner by base/preview size and slides its corner to the origin.
     * For example, a 200x150 preview at (40,60) inside 800x600 scales by 4 and 4 and moves by
     * (-40,-60). Both branches end with the real margins set, the render target resized and the
     * surrounding UI hidden.
     */
    private void fullScreenPreview(boolean animate) {

        Log.d(TAG, "fullScreenPreview");

        final int baseLayoutW = mBaseLayout.getLayoutParams().width;
        final int baseLayoutH = mBaseLayout.getLayoutParams().height;

        if (animate) {
            // ratio
            float scaleX = (float)baseLayoutW / mPreviewLayout.getLayoutParams().width;
            float scaleY = (float)baseLayoutH / mPreviewLayout.getLayoutParams().height;

            AnimationSet animSet = new AnimationSet(false);
            // Because the scale pivot is (0,0), scaling leaves the top-left corner in place, and
            // this translation alone moves it to the origin.
            TranslateAnimation transAnimation = new TranslateAnimation(0, -mPreviewLayout.getX(), 0, -mPreviewLayout.getY());
            transAnimation.setDuration(500);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, 0.0f, 0.0f);
            scaleAnimation.setDuration(500);
            animSet.addAnimation(scaleAnimation);
            animSet.addAnimation(transAnimation);
            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {};
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // View animations change only drawing, not layout. The real position and size
                    // are applied at the end, and clearAnimation removes the transform so it is
                    // not applied on top of the new layout.
                    ViewUtil.setRelativeMargin(mPreviewLayout, 0, 0, baseLayoutW, baseLayoutH);
                    mPreviewLayout.clearAnimation();
                    mPreviewLayout.requestLayout();
                    mPreviewFragment.resizeMovieRenderTarget(baseLayoutW, baseLayoutH);

                    mSwitchScreenBtn.setVisibility(View.INVISIBLE);
                    mOtherUI.setVisibility(View.INVISIBLE);
                    mBgImg.setVisibility(View.INVISIBLE);
                };
                @Override
                public void onAnimationRepeat(final Animation animation) {};
            });

            mPreviewLayout.startAnimation(animSet);
        }
        else {
            Log.i("NinjaMe", "render target: " + baseLayoutW + " : " + baseLayoutH);
            ViewUtil.setRelativeMargin(mPreviewLayout, 0, 0, baseLayoutW, baseLayoutH);
            mPreviewLayout.requestLayout();
            mPreviewFragment.resizeMovieRenderTarget(baseLayoutW, baseLayoutH);

            mSwitchScreenBtn.setVisibility(View.INVISIBLE);
            mOtherUI.setVisibility(View.INVISIBLE);
            mBgImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shrinks the preview into the on-screen rectangle of mSwitchScreenBtn, which acts as the
     * thumbnail slot. The button's screen Y is turned into base-layout coordinates by subtracting
     * the base layout's Y. The background and other UI are shown at once, and the switch button is
     * shown only when the preview has settled.
     */
    private void normalScreenPreview(boolean animate) {

        Log.d(TAG, "normalScreenPreview");


        final int newPrevX = ViewUtil.getXOnScreen(mSwitchScreenBtn);
        final int newPrevY = ViewUtil.getYOnScreen(mSwitchScreenBtn);
        final Point newPrevSize = new Point(mSwitchScreenBtn.getWidth(), mSwitchScreenBtn.getHeight());

        mBgImg.setVisibility(View.VISIBLE);
        mPreviewFragment.mControlUI.setVisibility(View.INVISIBLE);
        mOtherUI.setVisibility(View.VISIBLE);

        if (animate) {
            // ratio
            float scaleX = (float)newPrevSize.x / mBaseLayout.getWidth();
            float scaleY = (float)newPrevSize.y / mBaseLayout.getHeight();

            AnimationSet animSet = new AnimationSet(false);
            TranslateAnimation transAnimation = new TranslateAnimation(0, newPrevX, 0, newPrevY - (int)mBaseLayout.getY());
            transAnimation.setDuration(500);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, 0.0f, 0.0f);
            scaleAnimation.setDuration(500);
            animSet.addAnimation(scaleAnimation);
            animSet.addAnimation(transAnimation);
            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {};
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // As in fullScreenPreview, the final margins are set only after the animation
                    // ends, and the animation is then cleared.
                    mPreviewFragment.resizeMovieRenderTarget(newPrevSize.x, newPrevSize.y);

                    ViewUtil.setRelativeMargin(mPreviewLayout, newPrevX, newPrevY - (int)mBaseLayout.getY(), newPrevSize.x, newPrevSize.y);
                    mPreviewLayout.clearAnimation();
                    mPreviewLayout.requestLayout();
                    mPreviewFragment.mControlUI.setVisibility(View.INVISIBLE);

                    mSwitchScreenBtn.setVisibility(View.VISIBLE);
                };
                @Override
                public void onAnimationRepeat(final Animation animation) {};
            });

            mPreviewLayout.startAnimation(animSet);
        }
        else {
            ViewUtil.setRelativeMargin(mPreviewLayout, newPrevX, newPrevY - (int)mBaseLayout.getY(), newPrevSize.x, newPrevSize.y);
            mPreviewLayout.requestLayout();
            mPreviewFragment.resizeMovieRenderTarget(newPrevSize.x, newPrevSize.y);

            mSwitchScreenBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares measured sizes from the last layout pass, so a running animation does not change
     * the answer.
     */
    private boolean isFullScreenPreview() {
        return (mPreviewLayout.getWidth() == mBaseLayout.getWidth()) && (mPreviewLayout.getHeight() == mBaseLayout.getHeight());
    }

    /**
     * The purchase and buzz panels take turns: exactly one is visible after each call.
     */
    private void showBuzzUIOrPurchaseUI(boolean showPurchaseUI) {

        if (showPurchaseUI) {
            mPurchaseUI.setVisibility(View.VISIBLE);
            mBuzzUI.setVisibility(View.INVISIBLE);
        }
        else {
            mPurchaseUI.setVisibility(View.INVISIBLE);
            mBuzzUI.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the highlight image to the frame at the frame's width and a height that keeps the
     * drawable's aspect ratio. For example, a 100x40 image in a 120-wide frame gets height
     * (int)(120*0.4)=48.
     */
    private ImageView createSelectedContentUI() {

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImageResource(R.drawable.img_buzz_select);
        mSelectFrameLayout.addView(img);

        // resize
        Point imgSize = ImageUtil.getSize(this, FileSysUtil.getResourceUri(this, R.drawable.img_buzz_select));
        int w = mSelectFrameLayout.getWidth();
        img.getLayoutParams().width = w;
        img.getLayoutParams().height = (int)(w * ((float)imgSize.y / imgSize.x));

        return img;
    }

    /**
     * Clears ContentManager's saved-for-share and saved-for-mail flags. It is called whenever the
     * content changes or the screen is left.
     */
    private void resetContentSavedFlag() {

        ContentManager contentManager = ContentManager.getInstance();
        contentManager.setSavedFlagForShare(false);
        contentManager.setSavedFlagForMail(false);
    }

    /**
     * Moves the highlight vertically so it sits 15dp above the chosen button's Y; the X position
     * is left unchanged.
     */
    private void moveSelectedContentUI(ImageView selectedImg, int index) {

        ImageButton btn = mContentButtons.get(index);
        float offsetH = DeviceUtil.convertDpToPixel(15.0f, this);
        selectedImg.setY(btn.getY() - offsetH);
    }

    /**
     * Stores the index as the shared selection, which save, purchase, cancel and shouldAutoPlay
     * read back. Purchase is required only when the content is paid, known to the billing helper,
     * and not yet bought. A paid item the helper does not know is treated as free. Then the UI,
     * the highlight and the movie are updated.
     */
    private void selectContent(int index) {

        ContentManager.getInstance().selectIndex = index;

        Content content = ContentManager.getInstance().selectedContent();
        IabItemInfo itemInfo = mIabMPHelper.getIabItemInfo(content.getProductID());
        boolean shouldPurchase = content.isPaid() && (itemInfo != null) && !itemInfo.isPurchase(this);

        ((MPApplication)getApplication()).sendEvent("contents", "selected", new Integer(content.getIndex()).toString());

        // update ui
        ViewUtil.setEnableWithLooks(mSaveButton, true);
        showBuzzUIOrPurchaseUI(shouldPurchase);
        mPreviewFragment.showRestrictedCtrlItem(shouldPurchase);
        moveSelectedContentUI(mSelectedContentUI, index);

        String movie = ContentManager.getInstance().selectedContentAbsolutePath();
        mPreviewFragment.changeMovie(movie);
        if (shouldPurchase) {
            // Price details may not have loaded yet, and the resulting null is caught to show
            // "Buy". notifyGetProductDetailsFinishedListener puts in the price once the details
            // arrive.
            try {
                SkuDetails skuDetails = itemInfo.getSkuDetails();
                String price = skuDetails.getPrice();
                mPurchaseTxtView.setText(price);
            } catch (NullPointerException e) {
                mPurchaseTxtView.setText("Buy");
            }

            // Content that needs purchase plays only its highlight; otherwise the full movie
            // replays.
            mPreviewFragment.playHighlight();
        }
        else {
            mPreviewFragment.replayMovie();
        }
    }

    /**
     * Requires an active, available network; otherwise it shows a toast. The purchase result
     * returns through onActivityResult to the billing helper, then to
     * notifyPurchaseFinishedListener. A failure to start billing is only printed.
     */
    private void purchaseContent() {

        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null) && activeNetwork.isAvailable();
        if (isConnected) {

            Content content = ContentManager.getInstance().selectedContent();

            final String ITEM_SKU = content.getProductID();

            // send event to analytics.
            ((MPApplication)getApplication()).sendEvent("contents", "purchased", content.getProductID());

            try {
                mIabMPHelper.requestBilling(this, ITEM_SKU, PURCHASE_REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {

            // show alert
            Toast.makeText(this, getString(R.string.error_network_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the encoding flag and shows the progress screen before the encode starts. The seek bar
     * maximum is the movie duration from MpMovieIf, cast to int, so progress values from the
     * fragment are read against that scale.
     */
    private void encodeMovie(Const.ReqShareType reqShareType, String moviePath) {

        // start animation
        ((MPApplication)getApplication()).sendScreenView("ProgressScreen");
        mIsEncoding = true;
        showEncodeLayout(true);

        AnimUtil.animateRotation(mSyurikenImgView, 1000, 360, true, new LinearInterpolator());

        // Seek bar
        long movieDuration = MpMovieWrapper.getInstance().mMovieIf.GetIntParam(MpMovieIf.KEY_DURATION);
        Log.d("MpMovie:", "    Duration : " + movieDuration);
        mEncodeSeekBar.setMax((int)movieDuration);

        // start encode
        mPreviewFragment.encodeMovie(reqShareType, moviePath);
    }

    /**
     * Hands the file to the package for that service through postVideoOnService; finishedEncoding
     * reaches it for the Youtube share type.
     */
    private void shareToYoutube(String videoPath) {

        ((MPApplication)getApplication()).sendEvent("share", "youtube", "");

        String packageName = "com.google.android.youtube";
        postVideoOnService(packageName, videoPath);
    }

    /**
     * When logged out, login starts and a callback is registered that posts the video on success;
     * cancel and error are only logged. The login result reaches FBManager through
     * onActivityResult.
     */
    private void shareToFacebook(final String videoPath) {

        ((MPApplication)getApplication()).sendEvent("share", "facebook", "");

        // check login status to facebook
        if (!FBManager.getInstance().isLoggedIn()) {
            FBManager.getInstance().login(this);
            FBManager.getInstance().setLoginListener(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "onSuccess: Login successfully");
                    // post video
                    FBManager.getInstance().postVideo(videoPath, BuzzActivity.this);
                }

                @Override
                public void onCancel() {
                    Log.w(TAG, "onCancel: Cancel login");
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.e(TAG, "onError: Login error");
                }
            });

        } else {
            // post video
            FBManager.getInstance().postVideo(videoPath, BuzzActivity.this);
        }
    }

    /**
     * Sends the file to the mail app's package through postVideoOnService.
     */
    private void shareToMail(String videoPath) {

        ((MPApplication)getApplication()).sendEvent("share", "mail", "");

        String packageName = "com.google.android.gm";
        postVideoOnService(packageName, videoPath);
    }

    // PreviewEventListener ---------------------------------------------------------------

    @Override
    public void shouldAutoPlay() {

        // selectContent changes views, so it is posted with runOnUiThread to run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectContent(ContentManager.getInstance().selectIndex);
            }
        });
    }

    /**
     * When preview playback ends, a full-screen preview shrinks back to the thumbnail, and the
     * movie replays.
     */
    @Override
    public void didFinishPreview() {

        Log.d(TAG, "didFinishPreview");
        if (isFullScreenPreview()) normalScreenPreview(true);
        mPreviewFragment.replayMovie();
    }

    /**
     * Only shrinks a full-screen preview to the thumbnail, so the surrounding buttons show again.
     */
    @Override
    public void shareMovie() {

        Log.d(TAG, "shareMovie");
        if (isFullScreenPreview()) normalScreenPreview(true);
    }

    /**
     * Gets progress on the seek bar's scale and turns it into a fraction p. At 0.99 or more it
     * stops the spin, hides the bar and shows the extra image and the last progress drawable.
     * Otherwise the image moves to p*(barWidth-imageWidth): for p=0.5, a 500px bar and a 60px
     * image give x=220.
     */
    @Override
    public void progressInEncoding(int progress) {

        mEncodeSeekBar.setProgress(progress);
        float p = (float)progress / mEncodeSeekBar.getMax();
        Log.w(TAG, "encode progress: " + p);

        if (p >= 0.99f) {
            mSyurikenImgView.clearAnimation();

            mEncodeSeekbarLayout.setVisibility(View.INVISIBLE);
            mSyurikenExtraImgView.setVisibility(View.VISIBLE);
            mProgressImgView.setImageDrawable(mProgressImages.get(mProgressImages.size() - 1));
        }
        else {
            float offsetX = p * (mEncodeSeekbarLayout.getWidth() - mSyurikenImgView.getWidth());
            mSyurikenImgView.setX(offsetX);

            // pick the progress image for the current range
            float each = 1.0f / (mProgressImages.size() - 1);
            for(int i=0; i<mProgressImages.size(); i++) {
                if (each * i <= p && p < each * (i + 1)) {
                    mProgressImgView.setImageDrawable(mProgressImages.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Restores the UI the same way as cancel. A failed encode shows a toast and stops there. A
     * successful one runs the requested action, and None or any other type saves to the gallery.
     */
    @Override
    public void finishedEncoding(boolean success, Const.ReqShareType reqShareType, String videoPath) {

        Log.d(TAG, "GenerateMovieFinished.  With result : " + String.valueOf(success));

        mIsEncoding = false;
        showEncodeLayout(false);
        selectContent(ContentManager.getInstance().selectIndex);
        normalScreenPreview(false);

        if (!success) {
            Toast.makeText(this, getString(R.string.encoded_fail), Toast.LENGTH_LONG).show();
            return;
        }

        if (reqShareType == Const.ReqShareType.Youtube) {
            // Post on youtube
            shareToYoutube(videoPath);
        } else if (reqShareType == Const.ReqShareType.Facebook) {
            // Post on facebook
            shareToFacebook(videoPath);
        } else if (reqShareType == Const.ReqShareType.Mail) {
            // Post on mail
            shareToMail(videoPath);
        } else {
            // Save video to gallery
            saveVideoToGallery(videoPath);
        }
    }

    //******** Save movie ********

    private void postVideoOnService(String packageName, String videoPath) {

        // The MIME type comes from the path's extension, for example ".mp4" gives "video/mp4".
        // MimeTypeMap returns null for an unknown extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(videoPath));

        // The file is exposed as a content URI through the app's FileProvider authority, so the
        // receiving app can read it.
        Uri uri = FileProvider.getUriForFile(this, "com.velvavan.ninjame.fileprovider", new File(videoPath));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.by_velvavan));

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mimeType);
        // setPackage limits the send to that one app. If it is not installed, startActivity throws
        // and the catch shows the cannot-share toast.
        shareIntent.setPackage(packageName);

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.can_not_share), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Marks a save as pending before the permission check, because a prompt makes the check return
     * false. Once granted, the permission result calls this method again. With permission, the
     * video is copied to the public Movies folder, the save button is disabled until the next
     * selection, and the file is scanned.
     */
    private void saveVideoToGallery(String videoPath) {

        mShouldSaveVideo = true;

        if (checkStoragePermission()) {
            ViewUtil.setEnableWithLooks(mSaveButton, false);

            // A millisecond timestamp in the name keeps each export distinct.
            String newPath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    .getAbsolutePath()
                    + "/mp_export" + (new Date().getTime()) + ".mp4";
            FileSysUtil.copy(new File(videoPath), new File(newPath));

            publishScan(newPath);

            // Show alert
            Toast.makeText(this, getString(R.string.encoded_success), Toast.LENGTH_LONG).show();

            mShouldSaveVideo = false;
        } else {
            Toast.makeText(this, getString(R.string.NeedAccessExternalStorage), Toast.LENGTH_LONG).show();
        }
    }

    private void publishScan(String fileName) {
        // Asks the media scanner to index the new file so gallery apps list it; the completion
        // callback only logs.
        MediaScannerConnection.scanFile(BuzzActivity.this,
                new String[] {fileName}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "onScanCompleted: " + path);
                    }
                });
    }

    //******** Others ********

    private boolean hasApp(String bundleId) {
        // Returns the installed package's enabled flag; an unknown package logs and returns false.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(bundleId, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "can not find application with bundleId " + bundleId);
            return false;
        }
    }

    private boolean checkStoragePermission() {

        // Returns true only when the permission is already granted. Otherwise it starts a prompt
        // and returns false, and the answer arrives in onRequestPermissionsResult under
        // REQUEST_WRITE_STORAGE.
        boolean hasPermission = (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
            return false;
        }

        return true;
    }

    // IabMPHelper.IabHelperListener ---------------------------------------------------------------

    @Override
    public void notifyGetProductDetailsFinishedListener(IabItemInfo iabItem) {

        // Called as each item's details load. The price label changes only when the item is the
        // selected content's product and is still unbought. Missing items, content, product IDs or
        // details end the call with no change.
        Content content = ContentManager.getInstance().selectedContent();
        if (iabItem == null || content == null || content.getProductID() == null) return;

        SkuDetails skuDetails = iabItem.getSkuDetails();
        if (skuDetails == null) return;

        String price = skuDetails.getPrice();
        Log.d(TAG, "productId " + iabItem.getProductId() + " has price: " + price);

        if (content.getProductID().equals(iabItem.getProductId())) {
            // update purchase price
            boolean shouldPurchase = !iabItem.isPurchase(this);
            if (shouldPurchase) {
                mPurchaseTxtView.setText(price);
            }
        }
    }

    /**
     * A completed purchase swaps the purchase panel for the share buttons, unlocks the fragment's
     * restricted controls and replays the full movie. A failed purchase changes nothing.
     */
    @Override
    public void notifyPurchaseFinishedListener(boolean isPurchase) {
        Log.d(TAG, "notifyPurchaseFinishedListener");

        if (isPurchase) {
            Toast.makeText(this, getString(R.string.msg_purchased), Toast.LENGTH_LONG).show();
            showBuzzUIOrPurchaseUI(false);
            mPreviewFragment.showRestrictedCtrlItem(false);
            mPreviewFragment.replayMovie();
        }
    }
}
