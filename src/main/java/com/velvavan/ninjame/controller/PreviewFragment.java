/*
 * Drives preview playback, snapshot capture and movie encoding for a movie engine taken from a
 * singleton wrapper, and reports events to a host through PreviewEventListener. onCreate fetches
 * the engine's movie and manager objects. onActivityCreated looks up controls in the activity's
 * view tree and attaches the render target, whose readiness triggers shouldAutoPlay. onResume
 * registers mpMovieListener. Play, pause, stop and clear check GetCurrentStatus first, and both
 * play and encode rebuild engine data from the selected content path and the actor face map before
 * Prepare and Play. KEY_MODE is shared state: encodeMovie sets it to generate, and finishEncoding
 * or the generate-finished callback returns it to playback.
 */
package com.velvavan.ninjame.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.velvavan.mpmovie.MpFaceData;
import com.velvavan.mpmovie.MpMovieIf;
import com.velvavan.mpmovie.MpMovieManager;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.ActorsManager;
import com.velvavan.ninjame.model.ContentManager;
import com.velvavan.ninjame.model.MpMovieWrapper;
import com.velvavan.ninjame.util.FileSysUtil;
import com.velvavan.ninjame.util.ImageUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PreviewFragment.class.getName();

    /**
     * Host callbacks: shouldAutoPlay when the render target is ready, progressInEncoding with
     * completed frames, finishedEncoding with success flag, share type and output path,
     * didFinishPreview at playback end, and shareMovie from the share or close button. Every call
     * site checks previewEventListener for null, so an unset listener just drops the event.
     */
    public interface PreviewEventListener{
        void shouldAutoPlay();
        void progressInEncoding(int frame);
        void finishedEncoding(boolean encodeResult, Const.ReqShareType shareType, String filePath);
        void didFinishPreview();
        void shareMovie();
    }
    /**
     * Both engine handles come from the MpMovieWrapper singleton in onCreate, so every other
     * method assumes onCreate has already run.
     */
    private MpMovieManager mMovieMgr;
    private MpMovieIf mMovie;

    private ImageButton mBackBtn;
    private ImageButton mPlayBtn;
    private ImageButton mPauseBtn;
    private ImageButton mReplayBtn;
    private ImageButton mSnapShotBtn;
    ImageButton mShareBtn;
    ImageButton mCloseBtn;
    LinearLayout mControlBottom;
    RelativeLayout mControlUI;

    private SeekBar mSeekBar;
    private View mFlashAnimView;
    private ImageView mPreviewLabel;

    /**
     * Set when a snapshot is requested and cleared after it runs or after any permission result,
     * so a later grant only retries the snapshot that asked for it.
     */
    private boolean mShouldTakeSnapshot;
    private Activity mActivity;
    /**
     * True between touch start and touch stop on the seek bar; the progress callback skips updates
     * meanwhile so the thumb stays under the finger.
     */
    private boolean mIsSeeking;
    /**
     * True from onPause until onResume; the highlight loop skips its seek while it is set.
     */
    private boolean mIsPause;
    /**
     * Recorded by encodeMovie and handed back unchanged to finishedEncoding when the engine
     * reports the movie generated.
     */
    private String mSaveMoviePath;
    private Const.ReqShareType mReqShareType;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, where
     * the short widens to int for the switch.
     */
    public static final short REQUEST_WRITE_STORAGE = 113;

    // for highlight play settings
    private final long HIGHTLIGHT_AT_MSEC = 10300;
    /**
     * The highlight loop seeks to HIGHTLIGHT_AT_MSEC once per window length, so playback runs from
     * 10300 ms to about 20700 ms and jumps back; the end value only sets that period.
     */
    private final long HIGHTLIGHT_TO_MSEC = 20700;
    private boolean isSeekBarVisible = false;
    /**
     * Created idle so stopMovie and playHighlight can cancel it before any loop exists; a
     * cancelled Timer cannot schedule again, which is why playHighlight replaces it.
     */
    private Timer mLoopTimer = new Timer();   // loop timer for repeat
    public PreviewEventListener previewEventListener;
    /**
     * Bound to the Looper of the thread that builds the fragment; timer ticks are posted through
     * it so seekMovie, which changes button visibility, runs there rather than on the Timer
     * thread.
     */
    private Handler mHighlightHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mMovie = MpMovieWrapper.getInstance().mMovieIf;
        mMovieMgr = MpMovieWrapper.getInstance().mMovieManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_preview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, not the fragment's own view, after
        // onCreateView has inflated the layout.
        mBackBtn = (ImageButton) mActivity.findViewById(R.id.backImgButton);
        mPlayBtn = (ImageButton) mActivity.findViewById(R.id.playImgButton);
        mPauseBtn = (ImageButton) mActivity.findViewById(R.id.pauseImgButton);
        mReplayBtn = (ImageButton) mActivity.findViewById(R.id.replayImgButton);
        mSnapShotBtn = (ImageButton) mActivity.findViewById(R.id.snapshotImgButton);
        mShareBtn = (ImageButton) mActivity.findViewById(R.id.shareImgButton);
        mCloseBtn = (ImageButton) mActivity.findViewById(R.id.closeImgButton);
        mSeekBar = (SeekBar) mActivity.findViewById(R.id.seekBar);
        mControlUI = (RelativeLayout) mActivity.findViewById(R.id.controlUI);
        mControlBottom = (LinearLayout) mActivity.findViewById(R.id.controlBottom);
        mFlashAnimView = mActivity.findViewById(R.id.flashAnimView);
        mPreviewLabel = (ImageView) mActivity.findViewById(R.id.preview2);

        mBackBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mReplayBtn.setOnClickListener(this);
        mSnapShotBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        FrameLayout previewTargetLayout = (FrameLayout) mActivity.findViewById(R.id.layout);
        // Playback renders into this FrameLayout; auto-play is only requested once the manager
        // reports the target prepared.
        mMovieMgr.SetRenderTarget(previewTargetLayout, mActivity, new MpMovieManager.MpMovieManagerListener() {
            @Override
            public void onRenderTargetPrepared() {
                if (previewEventListener != null) {
                    previewEventListener.shouldAutoPlay();
                }
            }
        });

        // the color of flash animation will be white
        mFlashAnimView.setBackgroundColor(Color.WHITE);
        // Alpha 0 keeps the white overlay invisible until flashAnimation raises it.
        mFlashAnimView.setAlpha(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mShouldTakeSnapshot) {
                        takeSnapshot();
                    }
                }
                break;
        }
        // Cleared after any result, granted or denied, so a stale request never fires a snapshot
        // on a later grant.
        mShouldTakeSnapshot = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        mIsPause = true;
        pauseMovie();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MPApplication) mActivity.getApplication()).sendScreenView("PreviewScreen");

        // The seek bar is looked up again on every resume and its progress drawable reapplied.
        mSeekBar = (SeekBar) mActivity.findViewById(R.id.seekBar);
        if ( mSeekBar != null) {
            mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.buzz_progress));
            // shift the seek bar back and forth to force it to be laid out again
            mSeekBar.layout(mSeekBar.getLeft() - 1, mSeekBar.getTop(), mSeekBar.getRight(), mSeekBar.getBottom());
            mSeekBar.layout(mSeekBar.getLeft() + 1, mSeekBar.getTop(), mSeekBar.getRight(), mSeekBar.getBottom());
        }

        mIsPause = false;
        // The listener is attached on every resume, so engine callbacks always reach this
        // fragment's current views. onPause showed the play button; a movie that plays again
        // shows pause.
        if (mMovie.UnPause() == 0) {
            mPlayBtn.setVisibility(View.INVISIBLE);
            mPauseBtn.setVisibility(View.VISIBLE);
        }
        mMovie.SetListener(mpMovieListener);
    }

    @Override
    public void onClick(View view) {
        if (view == mBackBtn) {
            // back to TopActivity
            stopMovie();
            clearMovie();

            Intent intent = new Intent(mActivity, TopActivity.class);
            intent.putExtra(Const.EX_DATA_KEY_SET_DEFAULT_DATA, false);
            startActivity(intent);
        } else if (view == mPlayBtn) {
            Log.d(TAG, "Play");
            playMovie();
        } else if (view == mPauseBtn) {
            Log.d(TAG, "Pause");
            pauseMovie();
        } else if (view == mReplayBtn) {
            Log.d(TAG, "Replay");
            // Only seeks; unlike seekMovie it neither resumes a paused movie nor swaps the
            // buttons.
            mMovie.SeekTo(0);
        } else if (view == mSnapShotBtn) {
            ((MPApplication) mActivity.getApplication()).sendEvent("ui", "button_tapped", "snapshot");
            takeSnapshot();
        } else if (view == mShareBtn || view == mCloseBtn) {
            ((MPApplication) mActivity.getApplication()).sendEvent("ui", "button_tapped", "share");
            Log.d(TAG, "Share");
            if (previewEventListener != null) {
                previewEventListener.shareMovie();
            }
        }
    }

    /**
     * The flag is set before the permission check so that, if a request is fired,
     * onRequestPermissionsResult can retry the snapshot after a grant. The captured image arrives
     * later in onScreenShotFinished.
     */
    private void takeSnapshot() {
        mShouldTakeSnapshot = true;
        if (!checkStoragePermission()) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.NeedAccessExternalStorage), Toast.LENGTH_LONG).show();
            return;
        }
        // flash animation for feedback
        flashAnimation(300);

        Log.d(TAG, "SnapShot");
        mMovie.TakeScreenShot();
        mShouldTakeSnapshot = false;
    }

    /**
     * Returns true only when permission is already granted; otherwise it fires the request and
     * returns false, and the answer arrives asynchronously in the permission-result callback.
     */
    private boolean checkStoragePermission() {
        // request the storage permission if it has not been granted yet
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
            return false;
        }
        return true;
    }

    /**
     * Only sets the path; face data, mode, Prepare and Play are left to a later call such as
     * playMovie.
     */
    public void changeMovie(String videoFilePath) {

        // A started or paused movie is stopped and then cleared. A stopped one, or one initialized
        // (data set, not played yet), is cleared only. Any other status gets the new path set directly.
        int status = mMovie.GetCurrentStatus();
        if (status == MpMovieIf.kStarted /* 再生中 */ || status == MpMovieIf.kPaused /*ポーズ中*/) {
            // 新規の動画ファイルを設定する前に、単体再生中、ポーズ中の場合は、強制的に停止し、メモリなどのリソースを開放する
            stopMovie();
            clearMovie();
        } else if (status == MpMovieIf.kStopped || status == MpMovieIf.kInitialized) {
            // 動画プレビューの強制停止と、メモリなどのリソースの開放。
            clearMovie();
        }

        // 動画パスを設定
        mMovie.SetMovieData(videoFilePath);
    }

    public void resizeMovieRenderTarget(int width, int height){
        mMovieMgr.ResizeRenderTarget(width, height);
    }

    /**
     * stopMovie also cancels any highlight loop, so a replay plays from the start without looping;
     * playMovie then sees a stopped movie and rebuilds its data.
     */
    public void replayMovie() {
        stopMovie();
        playMovie();
    }

    /**
     * A paused movie returns early after UnPause, keeping its data and seek bar listener; a
     * started one is stopped and cleared, and any other status is rebuilt without clearing. The
     * buttons switch to the playing state in every case.
     */
    public void playMovie() {
        mPlayBtn.setVisibility(View.INVISIBLE);
        mPauseBtn.setVisibility(View.VISIBLE);

        int status = mMovie.GetCurrentStatus();
        Log.i(TAG, "playMovie - status: " + status);
        if(status == MpMovieIf.kPaused /* ポーズ中 */) {
            Log.d(TAG, "UnPause");
            mMovie.UnPause();
            return;
        } else if (status == MpMovieIf.kStarted /* 再生中 */) {
            // 既にプレビューしているので、一度プレビューを止めてから初期化→再開
            mMovie.Stop();
            mMovie.ClearData();
        }

        // SelectedContent(選択しているテンプレートのパス or 空文字) と ActorData/*.fnp を基にプレビューデータをセット
        ContentManager contentMng = ContentManager.getInstance();
        ActorsManager actorsMng = ActorsManager.getInstance();

        // コンテンツパスをSDKに設定
        String moviePath = contentMng.selectedContentAbsolutePath();
        mMovie.SetMovieData(moviePath);

        final Map<Integer, MpFaceData> faceMap = actorsMng.getFaceMap();
        // An empty face map makes setDefaultActors load faces from the "/default" folder under the
        // resource directory.
        if (faceMap.size() == 0) {
            Log.w(TAG, "FaceMap size: 0, maybe restarted after UncaughtException?");
            //ごり押しで強制的に既定の顔を取り込ませる。
            actorsMng.setDefaultActors(contentMng.getResourceDir() + "/default");
        }
        for (int actorId : faceMap.keySet()) {
            mMovie.SetFaceData(actorId, faceMap.get(actorId));
        }

        // シークバーセット
        long duration = mMovie.GetIntParam(MpMovieIf.KEY_DURATION);
        Log.d("MpMovie:", "    Duration : " + duration);

        mSeekBar.setMax((int)duration);
        // シークバーのリスナー登録
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                mIsSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                Log.d(TAG, "SeekBar is touched : " + progress);

                // SeekBar をタッチした位置へ移動
                seekMovie(progress);
                mIsSeeking = false;
            }

        });
        isSeekBarVisible = true;
        // Playback mode must be set before Prepare. Encoding uses kGenerateMovie, and a mode left at it
        // would make Prepare encode instead of play.
        mMovie.SetIntParam(MpMovieIf.KEY_MODE, MpMovieIf.kPlaybackMovie);  // Mode: 0:再生、1:エンコード
        mMovie.Prepare();
        mMovie.Play();
    }

    /**
     * Starts a full play, then a repeating timer whose first tick at delay 0 jumps straight to the
     * highlight start.
     */
    public void playHighlight() {
        playMovie();

        // start loop highlight play, in place of any loop already running
        mLoopTimer.cancel();
        // Non-daemon timer thread; the old timer is cancelled first so two loops never run
        // together.
        mLoopTimer = new Timer(false);
        mLoopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The tick still fires while the fragment is paused but skips the seek, so the
                // loop carries on after resume.
                if (!mIsPause) {
                    mHighlightHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            seekMovie((int)HIGHTLIGHT_AT_MSEC);
                        }
                    });
                }
            }
        }, 0
        // at 0 msec, start loop play highlight, repeating every 10400ms
                , HIGHTLIGHT_TO_MSEC - HIGHTLIGHT_AT_MSEC);
    }

    /**
     * Buttons swap to the paused state before Pause, whatever the engine status.
     */
    public void pauseMovie() {
        mPlayBtn.setVisibility(View.VISIBLE);
        mPauseBtn.setVisibility(View.INVISIBLE);

        mMovie.Pause();
    }

    /**
     * After seeking, a paused movie is resumed, so a seek always leaves playback running: paused
     * at 5000, dragging to 12000 calls SeekTo(12000) then UnPause.
     */
    public void seekMovie(int msec){
        mPlayBtn.setVisibility(View.INVISIBLE);
        mPauseBtn.setVisibility(View.VISIBLE);

        mMovie.SeekTo(msec);
        if (mMovie.GetCurrentStatus() == MpMovieIf.kPaused /* ポーズ中 */) {
            mMovie.UnPause();
        }
    }

    /**
     * Stops without releasing data; callers that need the engine emptied follow with clearMovie.
     */
    public void stopMovie(){

        isSeekBarVisible = false;

        // stop highlight play timer
        if (mLoopTimer != null) {
            mLoopTimer.cancel();
        }

        int status = mMovie.GetCurrentStatus();
        if(status == MpMovieIf.kStarted || status == MpMovieIf.kPaused) {
            mMovie.Stop();
        }
    }

    /**
     * After stopMovie, as in the back button and changeMovie, the status check finds the movie
     * stopped and goes straight to ClearData.
     */
    public void clearMovie(){
        int status = mMovie.GetCurrentStatus();

        if(status == MpMovieIf.kStarted || status == MpMovieIf.kPaused) {
            isSeekBarVisible = false;
            mMovie.Stop();
        }

        // ClearData runs in every state. Stop is only issued when the movie is started or paused.
        mMovie.ClearData();
    }

    /**
     * Loads the same content path and face map as playMovie, then sets generate mode, output size,
     * output path and a watermark overlay before Prepare and Play. Progress and the result arrive
     * through mpMovieListener.
     */
    public void encodeMovie(Const.ReqShareType shareType, String filePath) {
        Log.d(TAG, "saveMovie: " + filePath);

        // Only a started movie is stopped and cleared here. Other states go straight to setting new data.
        if (mMovie.GetCurrentStatus() == MpMovieIf.kStarted /* 再生中 */) {
            // 既にプレビューしているので、一度プレビューを止めてから初期化→再開
            mMovie.Stop();
            mMovie.ClearData();
        }

        // 動画をセットする
        ContentManager contentMng = ContentManager.getInstance();
        ActorsManager actorsMng = ActorsManager.getInstance();

        // コンテンツパスをSDKに設定
        String moviePath = contentMng.selectedContentAbsolutePath();
        mMovie.SetMovieData(moviePath);

        // 顔データをセット
        final Map<Integer, MpFaceData> faceMap = actorsMng.getFaceMap();
        for (int actorId : faceMap.keySet()) {
            mMovie.SetFaceData(actorId, faceMap.get(actorId));
        }

        // kGenerateMovie must be set before Prepare so that Play writes the file instead of rendering the
        // preview.
        mMovie.SetIntParam(MpMovieIf.KEY_MODE, MpMovieIf.kGenerateMovie);  // Mode: 0:再生、1:エンコード
        mMovie.SetIntParam(MpMovieIf.KEY_OUTPUT_MOVIE_SIZE, MpMovieIf.kNormalSize);

        // Wrapping the path in a File normalizes it before it is stored and given to the engine.
        File file = new File(filePath);
        mReqShareType = shareType;

        // 保存先ファイル名を指定
        mSaveMoviePath = file.getPath();
        mMovie.SetStringParam(MpMovieIf.KEY_OUTPUT_MEDIA, mSaveMoviePath);

        // ウォーターマーク画像のセット
        Bitmap watermarkBmp = ImageUtil.decodeResource(mActivity, R.drawable.watermark);
        long duration = mMovie.GetIntParam(MpMovieIf.KEY_DURATION);
        // The watermark overlay spans the whole duration read from KEY_DURATION.
        mMovie.SetOverlayImage(watermarkBmp, MpMovieIf.kMovieTop, (int) duration);

        isSeekBarVisible = true;
        mMovie.Prepare();
        mMovie.Play();
    }

    /**
     * エンコード完了後
     * メソッドの終了化を行う
     */
    public void finishEncoding(){
        // Acts only while still in encode mode. The mode is reset to playback so the next Prepare plays
        // instead of encoding.
        if(mMovie.GetIntParam(MpMovieIf.KEY_MODE) == MpMovieIf.kGenerateMovie){
            mMovie.Stop();
            mMovie.SetIntParam(MpMovieIf.KEY_MODE, MpMovieIf.kPlaybackMovie);  // Mode: 0:再生、1:エンコード、初期値
        }
    }

    /**
     * true shows the close button and preview label and hides the bottom controls and share
     * button; false does the reverse.
     */
    public void showRestrictedCtrlItem(boolean shouldShow) {
        Log.i(TAG, "show restricted: " + shouldShow);
        if (shouldShow) {
            mControlBottom.setVisibility(View.INVISIBLE);
            mCloseBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.INVISIBLE);
            mPreviewLabel.setVisibility(View.VISIBLE);
        } else {
            mControlBottom.setVisibility(View.VISIBLE);
            mCloseBtn.setVisibility(View.INVISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
            mPreviewLabel.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * snapshot animation
     */
    private void flashAnimation(final long duration) {

        // View alpha is raised to 1 because the AlphaAnimation values combine with it; left at 0
        // nothing would show. With duration 300: 150 ms fade in to 0.7, 150 ms fade out, then
        // alpha back to 0 at about 300 ms.
        mFlashAnimView.setAlpha(1.0f);

        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 0.7f);
        animation1.setDuration(duration/2);
        mFlashAnimView.startAnimation(animation1);

        // Posted after the fade-in length so the fade-out starts as the first animation ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                AlphaAnimation animation2 = new AlphaAnimation(0.7f, 0.0f);
                animation2.setDuration(duration/2);
                mFlashAnimView.startAnimation(animation2);

                // Reset to 0 once the fade-out animation ends, so the view stays hidden.
                mFlashAnimView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFlashAnimView.setAlpha(0.0f);
                    }
                }, duration/2);
            }
        }, duration/2);
    }

    /**
     * Engine callbacks: progress, finish and encode events are posted to the UI thread before
     * touching views or the host listener, while onScreenShotFinished composes and saves on
     * whichever thread delivers it.
     */
    MpMovieIf.MpMovieListener mpMovieListener = new MpMovieIf.MpMovieListener() {

        @Override
        public void onPlaybackMovieInProgress(final int movieId, final long msec) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // do not update seekbar while seeking
                    if (!mIsSeeking) {
                        mSeekBar.setProgress((int) msec);
                    }

                }
            });
        }

        @Override
        public void onPlaybackMovieFinished(int movieId) {
            Log.d(TAG, "onPlaybackMovieFinished");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 再生完了通知
                    if (previewEventListener != null) {
                        previewEventListener.didFinishPreview();
                    }
                }
            });
        }

        @Override
        public void onScreenShotFinished(Bitmap bitmap) {
            // Draw watermark on bitmap
            Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);

            canvas.drawBitmap(bitmap, 0f, 0f, null);
            Bitmap watermarkBmp = ImageUtil.decodeResource(mActivity, R.drawable.watermark);
            Bitmap watermarkBmpResized = Bitmap.createScaledBitmap(watermarkBmp, bitmap.getWidth(), bitmap.getHeight(), false);
            canvas.drawBitmap(watermarkBmpResized, 0f, 0f, null);

            // release bitmap
            bitmap.recycle();
            watermarkBmp.recycle();
            watermarkBmpResized.recycle();

            // The file name follows the pattern yyyyMMdd_kkmmss.png from the current local time,
            // so two snapshots in the same second get the same name.
            CharSequence timestamp = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance());
            String pictureName = String.format("%s.png", timestamp);
            File saveDir = new File(FileSysUtil.getPicSubDirOfExStorage(getString(R.string.app_name), true), pictureName);
            FileSysUtil.savePicture(mActivity, canvasBitmap, Bitmap.CompressFormat.PNG, saveDir);
            canvasBitmap.recycle();
        }

        @Override
        public void onGenerateMovieInProgress(final int movieId, final long framesCompleted) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // 動画保存の進行状況を伝える
                    if (previewEventListener != null) {
                        // The frame count is narrowed from long to int for the host.
                        previewEventListener.progressInEncoding((int) framesCompleted);
                    }
                }
            });

        }

        @Override
        public void onGenerateMovieFinished(final int movieId) {
            Log.d(TAG, "onGenerateMovieFinished");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 動画保存の完了通知

                    if (previewEventListener != null) {
                        // A movieId of 0 counts as success and any other value as failure: 0 gives
                        // true, 3 gives false.
                        boolean saveResult = true;
                        if (movieId != 0) {
                            saveResult = false;
                        }

                        previewEventListener.finishedEncoding(saveResult, mReqShareType, mSaveMoviePath);
                    }
                }
            });

            // The mode is reset on the callback's thread right away, not in the posted runnable,
            // so it is playback before the listener runs.
            mMovie.SetIntParam(MpMovieIf.KEY_MODE, MpMovieIf.kPlaybackMovie);  // Mode: 0:再生、1:エンコード、初期値

            // Sends a success or failure analytics event matching the result handed to the host.
            if (movieId != 0) {
                Log.e(TAG, "Encoder failed");
                ((MPApplication) mActivity.getApplication()).sendEvent("content", "encoded", "fail");
            } else {
                ((MPApplication) mActivity.getApplication()).sendEvent("content", "encoded", "success");
            }
        }

        @Override
        public void onGenerateFaceFinished(final int actorId, final MpFaceData faceData) {
        }
    };
}
