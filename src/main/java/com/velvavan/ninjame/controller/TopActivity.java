/*
 * Runs the top screen, where each of four face slots takes a picture that the movie engine turns
 * into a face, and from which the user moves on to the dance screen or to settings. onCreate sets
 * up the buttons, the engine singletons and the ad banner, and then waits for the first global
 * layout to size the base layout, build the slots and fill any slot whose temporary source file
 * already exists. Tapping a slot stores its index in mSelectIndex and opens SourceSelectActivity.
 * onActivityResult copies the returned picture into that slot's temporary file, shows it and asks
 * the engine to generate a face. The engine answers through mpMovieListener, registered in
 * onResume, which stores the face in ActorsManager and closes the progress dialog.
 */
package com.velvavan.ninjame.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.velvavan.mpmovie.MpFaceData;
import com.velvavan.mpmovie.MpMovieIf;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.ActorsManager;
import com.velvavan.ninjame.model.ContentManager;
import com.velvavan.ninjame.model.FileHelper;
import com.velvavan.ninjame.model.LayoutHelper;
import com.velvavan.ninjame.model.MpMovieWrapper;
import com.velvavan.ninjame.util.AdUtils;
import com.velvavan.ninjame.util.DeviceUtil;
import com.velvavan.ninjame.util.FileSysUtil;
import com.velvavan.ninjame.util.ImageUtil;
import com.velvavan.ninjame.util.MPAdListener;
import com.velvavan.ninjame.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//トップのUIです
public class TopActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so every instance of this activity shares one dialog reference; onActivityResult,
     * onPause and onGenerateFaceFinished all read or replace it.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * The global layout listener fires on every later layout pass, so this flag makes the slots
     * get built only once; onActivityResult also checks it to know whether faceImgViews is filled
     * yet.
     */
    private boolean mIsInitializedLayout;//レイアウト初期化完了フラグ
    private RelativeLayout baseLayout;  //座標取得用ベースレイアウト
    private FrameLayout faceContainer;  //フェイスボタンのコンテナ
    private ImageButton danceBtn;
    private ImageButton settingBtn;

    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Number of face slots. createFaceContainerUI reads 2*mFaceNum entries from its coordinate
     * table, and FileHelper.clearTmpFaceSource clears four indices, so both must match this value.
     */
    private final int mFaceNum = 4;
    private static final String TAG = TopActivity.class.getName();
    /**
     * Set just before finishing toward BuzzActivity so that onDestroy keeps the temporary face
     * files; onResume resets it.
     */
    private boolean destroyMeToDance = false;

    private static final int REQUEST_SOURCE = 0;
    /**
     * Static for the whole process, so only the first TopActivity that is created initializes the
     * ad SDK.
     */
    public static boolean sInitialized = false;

    //フェイスボタン
    private int mSelectIndex = 0;
    /**
     * Parallel lists: index i in faceBtns and in faceImgViews is face slot i, and that same index
     * is the slot number passed to the engine and to FileHelper.
     */
    private List<Button> faceBtns = new ArrayList<Button>();
    private List<ImageView> faceImgViews = new ArrayList<ImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);

        // UIコンポーネントの作成
        baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
        // Slot sizes depend on the measured base layout, so building the slots waits for a layout
        // pass instead of running here.
        baseLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (!mIsInitializedLayout) {
                                    mIsInitializedLayout = true;
                                    // レイアウト初期化
                                    // ベースレイアウトをデバイスサイズへフィット
                                    LayoutHelper.resizeBaseLayout(TopActivity.this, baseLayout, R.drawable.img_top_base, false);
                                    createFaceContainerUI(faceBtns, faceImgViews);
                                    for (int i = 0 ; i < mFaceNum ; i++) {
                                        // create is false, so this only builds the path; a slot
                                        // with no saved picture keeps its default image.
                                        File source = FileHelper.getTmpFaceSource(TopActivity.this, i, false);
                                        if (source.exists()) {
                                            Bitmap bmp = ImageUtil.decodeBitmapFile(source.getPath());
                                            faceImgViews.get(i).setImageBitmap(bmp);
                                        }
                                    }
                                }
                            }
                        }
                );
        faceContainer  = (FrameLayout) findViewById(R.id.faceContainer);
        danceBtn = (ImageButton) findViewById(R.id.topDanceImageButton);
        settingBtn = (ImageButton) findViewById(R.id.settingImageButton);

        danceBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);

        mAlertDialogBuilder    = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle("Fatal Error");
        mAlertDialogBuilder.setMessage(getString(R.string.ex_files_not_mounted));
        // Back press cannot dismiss the dialog, so the only way out is OK, which finishes the
        // activity.
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TopActivity.this.finish();
            }
        });

        // The wrapper must be initialized before its resource path is read, both here and for the
        // default actors below.
        MpMovieWrapper.getInstance().init(this);
        ContentManager.getInstance().setResourceDir(MpMovieWrapper.getInstance().getResPath());

        // SetDefaultDataの指定がなければデフォルトアクタをセットする
        boolean setDefaultFlag = true;
        // Defaults to true when there are no extras or the key is absent. A plain launch therefore
        // loads the castle movie and the default actors, and disables the dance button until a
        // face is requested.
        if (getIntent().getExtras() != null) {
            setDefaultFlag = getIntent().getExtras().getBoolean(Const.EX_DATA_KEY_SET_DEFAULT_DATA, true);
        }
        if (setDefaultFlag) {
            MpMovieWrapper.getInstance().setMovie("movie/castle/");
            ActorsManager.getInstance().setDefaultActors(MpMovieWrapper.getInstance().getResPath()+"/default");
            ViewUtil.setEnableWithLooks(danceBtn, false);
        }

        //広告SDKの初期化は初回のみ
        if(!sInitialized){
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        }
        AdView av = (AdView)findViewById(R.id.adsBar);
        // With no network the banner is set to GONE, so it takes no space, rather than being left
        // empty.
        if (DeviceUtil.isNetworkReady(this)) {
            av.setVisibility(AdView.VISIBLE);
            av.loadAd(AdUtils.createAdRequest());
            av.setAdListener(new MPAdListener());
        } else {
            av.setVisibility(AdView.GONE);
        }
        TopActivity.sInitialized = true;
    }//------- end onCreate ------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so a later destroy that is not the dance hand-off still deletes
        // the temporary files.
        destroyMeToDance = false;
        MPApplication app = (MPApplication) this.getApplication();
        app.sendScreenView("TopScreen");
        MpMovieWrapper movie = MpMovieWrapper.getInstance();
        // Registers this screen as the engine's listener each time it comes to the front, but only
        // when the engine interface exists.
        if(movie.mMovieIf != null){
            movie.mMovieIf.SetListener(mpMovieListener);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Handles the case where the activity leaves the screen before the engine reports;
        // clearing the reference means onGenerateFaceFinished then finds null.
        if(mProgressDialog != null){
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Temporary face pictures survive only the hop to BuzzActivity; any other destroy removes
        // all four.
        if (!destroyMeToDance) {
            FileHelper.clearTmpFaceSource(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the slot whose picker is open if this activity is recreated meanwhile.
        outState.putInt(Const.EX_DATA_KEY_SELECT_IDX, mSelectIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the slot that onActivityResult writes to; without it, a recreated activity
        // would use slot 0.
        mSelectIndex = savedInstanceState.getInt(Const.EX_DATA_KEY_SELECT_IDX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SourceSelectActivity leaves SourcePath out when it could not save the picture.
        if(requestCode == REQUEST_SOURCE && resultCode == RESULT_OK && data != null && data.hasExtra(Const.EX_DATA_KEY_SOURCE_PATH)){
            String srcPath = "";
            if(data != null) {
                srcPath = data.getExtras().getString(Const.EX_DATA_KEY_SOURCE_PATH);
            }
            // create is true, so the directory and an empty file exist before the copy writes into
            // them.
            File dstFile = FileHelper.getTmpFaceSource(this, mSelectIndex, true);
            FileSysUtil.copy(new File(srcPath), dstFile);
            // Decoded from the source path rather than from the copy; the same bitmap goes to both
            // the slot view and the engine.
            Bitmap bmp = ImageUtil.decodeBitmapFile(srcPath);
            // Before the first layout pass the slots aren't built; that pass shows the copied file.
            if (mIsInitializedLayout) {
                faceImgViews.get(mSelectIndex).setImageBitmap(bmp);
            }
            // This dialog stays up until onGenerateFaceFinished or onPause dismisses it, so it is
            // shown before the engine, which reports from its own thread, is asked.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Making Ninja Mask...");
            mProgressDialog.show();
            // The result arrives later through mpMovieListener.onGenerateFaceFinished, keyed by
            // the slot index.
            MpMovieWrapper.getInstance().mMovieIf.GenerateFace(mSelectIndex, bmp);
            // Enabled as soon as a generation is requested, not when it finishes.
            ViewUtil.setEnableWithLooks(danceBtn, true);
        }
    }

	/* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
    @Override
    public void onClick(View v) {
        if(v == danceBtn){
            onDanceBtnClick();
        }else if(v == settingBtn){
            onSettingBtnClick();
        }
        else{
            // Any other clicked view is taken to be a face button, and its list position becomes
            // the slot index. For example, the third button created gives 2, which is sent to the
            // picker and kept for onActivityResult.
            mSelectIndex = faceBtns.indexOf(v);
            Intent intent = new Intent(this, SourceSelectActivity.class);
            intent.putExtra(Const.EX_DATA_KEY_SELECT_IDX, mSelectIndex);
            startActivityForResult(intent, REQUEST_SOURCE);
        }
    }

    //BuzzActivityへSwitch
    protected void onDanceBtnClick() {
        Intent intent = new Intent(this, BuzzActivity.class);
        startActivity(intent);
        // Set after startActivity and before finish, so the onDestroy that follows keeps the
        // temporary faces for the dance screen.
        destroyMeToDance = true;
        finish();
    }

    protected void onSettingBtnClick() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    private void createFaceContainerUI(List<Button> btns, List<ImageView> ivs){
        // Pairs of x and y centres, one pair per slot, in a 1136 by 640 reference frame; slot i
        // uses entries 2i and 2i+1.
        float def_x[] = new float[]{348f, 186f, 487f, 348f, 674f, 180f, 866f, 335f};
        // Read from layout params that resizeBaseLayout has just set, so this method must run
        // after that call.
        float base_width = baseLayout.getLayoutParams().width;
        float base_height = baseLayout.getLayoutParams().height;
        for(int i = 0 ; i < mFaceNum ; i++){
            //FaceボタンのコンテナImageViewを生成する
            float rate_x = def_x[i*2 + 0]/1136.0f;
            float rate_y = def_x[i*2 + 1]/640.0f;
            ImageView container = new ImageView(this);
            container.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.setImageResource(R.drawable.img_top_ninjadefault);
            faceContainer.addView(container);
            //スケーリング
            int size = (int)(base_width*0.225352112f);
            container.getLayoutParams().width = size;
            container.getLayoutParams().height = size;
            // setX and setY place the top-left corner, so half the size is subtracted to centre
            // the view on the point; size/2 is integer division.
            container.setX(base_width*rate_x-size/2);
            container.setY(base_height*rate_y-size/2);
            //Faceボタンを作成する
            Button bb = new Button(this);   //生成
            bb.setBackgroundColor(Color.TRANSPARENT);
            faceContainer.addView(bb);
            // The transparent button is 70 percent of the image and centred on the same point, so
            // only the middle of each face can be tapped; for example, 225 becomes (int)157.5 =
            // 157.
            size = (int)(size*0.7);
            bb.getLayoutParams().width = size;
            bb.getLayoutParams().height = size;
            bb.setX(base_width*rate_x-size/2);
            bb.setY(base_height*rate_y-size/2);
            // These clicks reach the final branch of onClick, which uses the list position as the
            // slot index.
            bb.setOnClickListener(this);
            // Appended in slot order, which keeps indexOf in onClick and get(i) elsewhere pointing
            // at the same slot.
            ivs.add(container);
            btns.add(bb);
        }
    }

    //MP Movie wrapper Listener登録
    MpMovieIf.MpMovieListener mpMovieListener = new MpMovieIf.MpMovieListener() {
        @Override
        public void onGenerateFaceFinished(int index, MpFaceData faceData) {
            MPApplication app = (MPApplication)getApplication();
            app.sendEvent("face", "created", (new Integer(faceData.GetIndex())).toString());
            Log.d(TAG, "onGenerateFaceFinished");
            // Stored under the index the face data reports, replacing the default actor for that
            // slot.
            ActorsManager.getInstance().getFaceMap().put(faceData.GetIndex(), faceData);
            if(mProgressDialog != null){
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
            }
            // Cleared even when it is already null, so the next generation builds a new dialog.
            mProgressDialog = null;
        }

        @Override
        public void onGenerateMovieFinished(int movieID) {
            //not used
            Log.d(TAG, "onGenerateMovieFinished");
        }

        @Override
        public void onPlaybackMovieFinished(int movieID) {
            //not used
            Log.d(TAG, "onPlaybackMovieFinished");
        }

        @Override
        public void onGenerateMovieInProgress(int movieID, long progress) {
            //not used
        }

        @Override
        public void onPlaybackMovieInProgress(int movieID, long progress) {
            //not used
        }

        @Override
        public void onScreenShotFinished(Bitmap bitmap) {
            //not used
        }
    };
}
