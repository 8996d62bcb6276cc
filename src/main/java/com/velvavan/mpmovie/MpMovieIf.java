/*
 * Wraps a native movie engine handle and moves it through a status machine (idle, initialized,
 * prepared, started or paused, stopped) to either play a recorded movie with faces drawn over it
 * or render that movie into an encoded output file. Setup and lifecycle methods run on the
 * caller's thread, but the GL work they need is posted through the control listener's
 * execOnGLThread, and the caller blocks on a CountDownLatch until it finishes. The renderer then
 * calls DrawOneFrame on the GL thread for each frame. That call takes decoded frames from
 * MpVideoDecoder into a SurfaceTexture-backed texture, draws them, and has native code draw faces
 * at the matching time; in generate mode it also reads the pixels back into MpVideoEncoder. The
 * expected order is SetMovieData, optional face and parameter setup, Prepare, Play, then Stop and
 * ClearData.
 */
package com.velvavan.mpmovie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.velvavan.mpmovie.MpMovieType.MpResult;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

/**
 * Frame-available callbacks are not used to drive drawing; the callback body is empty and frames
 * are polled from the decoder in displayMovie and saveMovie.
 */
public class MpMovieIf implements SurfaceTexture.OnFrameAvailableListener {
    private final String TAG = "MpMovieIf";

    static {
        // Loads the library behind every native method declared at the end of the class; it runs
        // once at class initialization, before the constructor can call nativeCreateMpMovie.
        System.loadLibrary("mpmovie");
    }

    /**
     * Movie status
     */
    public static final int kIdle = 0;
    /**
     * Values held in mStatus; the public lifecycle methods change them, and DrawOneFrame also sets
     * kStopped at end of stream.
     */
    public static final int kInitialized = 1;
    public static final int kPrepared = 2;
    public static final int kStarted = 3;
    public static final int kPaused = 6;
    public static final int kStopped = 5;
    /**
     * Output size choices stored in mMovieSize through KEY_OUTPUT_MOVIE_SIZE; small divides each
     * dimension by movieSizeDiv and mail by mailSizeDiv.
     */
    public static final int kNormalSize = 0;
    public static final int kSmallSize = 1;
    public static final int kMailSize = 2;

    public static final int kInvalidStatus = 7;

    public static final int kGenerated = 4;
    /**
     * Values of mVideoMode, set through SetIntParam(KEY_MODE, ...); generate mode feeds rendered
     * frames to the encoder, and Stop or the encoder's finished callback return it to playback.
     */
    public static final int kGenerateMovie = 1;
    public static final int kPlaybackMovie = 0;

    /**
     * Keys for GetIntParam, equal to PARAM_BASE plus 1 to 8; SetIntParam accepts only KEY_MODE and
     * KEY_OUTPUT_MOVIE_SIZE, and SetStringParam accepts only KEY_OUTPUT_MEDIA.
     */
    public static final int KEY_FRAME_RATE = 4097;
    public static final int KEY_FRAME_WIDTH = 4098;
    public static final int KEY_FRAME_HEIGHT = 4099;
    public static final int KEY_DURATION = 4100;
    public static final int KEY_NUMOFFACE = 4101;
    public static final int KEY_MODE = 4102;
    public static final int KEY_CALLBACK_INTERVAL = 4103;


    public static final int KEY_OUTPUT_MEDIA = 4104;
    public static final int KEY_OUTPUT_MOVIE_SIZE = 4105;

    /**
     * Face item modes for GetFaceItemImage, which subtracts FACE_ITEM_BASE (0x3000) before the
     * native call, so kDecoInfo (12288) becomes 0 and kMaskInfo (12289) becomes 1.
     */
    public static final int kMaskInfo = 12289;
    public static final int kDecoInfo = 12288;

    /**
     * Bases for the key, position and face-item number ranges; each group of public constants
     * starts at one of these values.
     */
    private static final int PARAM_BASE    = 0x1000;
    private static final int POSITION_BASE = 0x2000;
    private static final int FACE_ITEM_BASE = 0x3000;

    /**
     * Divisors for the small and mail sizes; for a 1280x720 source, small gives
     * (int)(1280/1.333)=960 by (int)(720/1.333)=540, and mail gives 640 by 360.
     */
    private static final float movieSizeDiv = 1.333f;
    private static final float mailSizeDiv = 2.0f;
    /**
     * Bit rates passed to PrepareEnc for each output size; BIT_RATE_MAIL is 2097152 / 5, which
     * integer division makes 419430.
     */
    private static final int BIT_RATE_NORMAL = 2097152;
    private static final int BIT_RATE_SMALL = 838860;
    private static final int BIT_RATE_MAIL = BIT_RATE_NORMAL / 5;

    /**
     * Handle returned by nativeCreateMpMovie in the constructor and passed as the first argument
     * to every native call.
     */
    private long mMovieObj;

    /**
     * Overlay positions for SetOverlayImage: saveMovie shows a kMovieTop image up to the overlay
     * time and a kMovieEnd image from the overlay time on.
     */
    public static final int kMovieTop = POSITION_BASE +0;
    public static final int kMovieEnd = POSITION_BASE +1;


    /**
     * Read by DrawOneFrame and displayMovie on the GL thread; Stop sets kStopped under mDrawLock,
     * so displayMovie, which rechecks it inside the lock, does not use the released player and
     * decoder.
     */
    private int mStatus;
    private int mPrevStatus;
    /**
     * Plays the movie's audio file; Play creates a new one each time, and Stop or end of stream
     * stops and releases it.
     */
    private MediaPlayer mSoundPlayer;
    private MpVideoDecoder mDecoder;
    private MpVideoEncoder mEncoder;
    private MpMovieListener mListener;
    /**
     * Must be set through SetControlListener before any method that posts GL work; those methods
     * wait on a latch that only the posted runnable counts down.
     */
    private MpMovieControlListener mCtlListener;

    /**
     * Texture and SurfaceTexture that the decoder renders into; Prepare creates it, and Stop or
     * end of stream deletes it, always on the GL thread.
     */
    private VideoTexture mVideoTexture;

    private int mFps;
    private int mMovieWidth;
    private int mMovieHeight;
    private long mDuration;
    private int mNumOfFace;
    private int mMovieSize;
    private int mVideoMode;
    /**
     * Frame index of the shown position, computed as pts divided by mTimePerFrame; mPrevFrame
     * keeps the pre-seek frame so faces stay at the old time until the first frame after the seek
     * arrives, and -1 means no pending seek.
     */
    private int mCurrentFrame;
    private int mPrevFrame;

    /**
     * Overlay texture name, with 0 meaning none; a positive value is deleted before a new overlay
     * replaces it and when generation stops.
     */
    private int mOverlayImageTexture;
    private int mOverlayPos;
    private int mOverlayMsec;
    private Context mContext;

    /**
     * Appended directly to the movie path, so the path given to SetMovieData must end with a
     * separator; "dir/" gives "dir/video.mp4" and "dir/music.aac".
     */
    private static final String sVideoFile = "video.mp4";
    private static final String sAudioFile = "music.aac";
    private String mMoviePath;
    private String mOutMoviePath;

    /**
     * Set by Play and SeekTo so displayMovie seeks the audio to the first shown frame's pts and
     * starts it once.
     */
    private boolean mIsStartAudio;
    /**
     * False until displayMovie has taken the first frame after Play or SeekTo; that frame starts
     * the timer and sets the frame index.
     */
    private boolean mIsDetect1stFrame;

    /**
     * Unit quad given as a triangle strip of four xyz points; prepareVertex copies it into
     * mVertexBuffer, and vertices.length / 3 gives the vertex count of 4 passed to drawTexture.
     */
    private float vertices[] = {
            0.0f, 0.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };

    /**
     * Texture coordinates, one pair per vertex, with v running opposite to the vertex y: vertex
     * (0,0) samples (0,1).
     */
    private float texture[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;


    /**
     * GL handle given by SetGLContext; Prepare refuses to run without it, and DrawOneFrame ignores
     * calls whose GL object has a different hashCode.
     */
    private GL10 mGLContext;

    /**
     * Off-screen target at output size, used only in generate mode; each Prepare in generate mode
     * deletes and recreates it.
     */
    private FrameBufferObject mFBO;
    /**
     * Guards the status, media objects and frame counters that Stop or SeekTo on the caller's
     * thread share with displayMovie on the GL thread.
     */
    private Object mDrawLock;

    /**
     * As a constant true, generate mode always draws into mFBO, reads the pixels from it, and then
     * copies it to the screen.
     */
    private static final boolean sUseFBO = true;

    /**
     * Request flag set by TakeScreenShot and cleared by the next displayMovie on the GL thread,
     * which does the capture.
     */
    private boolean mTakeScreenShot;
    /**
     * Screen-sized bitmap for a pending capture; it stays non-null until the delivery thread has
     * handed it to the listener.
     */
    private Bitmap mScrBmp;
    /**
     * Surface size from the last DrawOneFrame call; TakeScreenShot sizes its bitmap from these
     * values.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    private Thread th;

    /**for skip frames */
    private MpTimer mTimer;
    /**
     * Number of decoded frames displayMovie discards after a seek before it shows one; SeekTo sets
     * it to 1.
     */
    private int mSeekSkipCnt;
    /**
     * Milliseconds per frame, set in Prepare as 1000 / mFps; at 25 fps it is 40, so pts 1000 maps
     * to frame (int)(1000/40 + 0.5) = 25.
     */
    private float mTimePerFrame;

    private String mWorkArea;
    /**
     * Faces that SetFaceData loaded successfully, keyed by index; ClearFaceData requires an entry
     * here, and ClearData clears every entry.
     */
    private Map<Integer, MpFaceData> mValidFaceMap;

    /*
     * Constructor
     */
    public MpMovieIf(String workPath, Context context) {
        // The native engine is created first so that its handle exists when
        // nativeSetCallbackListener registers this object with it.
        mContext = context;
        mMovieObj = nativeCreateMpMovie(workPath);
        nativeSetCallbackListener(mMovieObj, this);
        mWorkArea = workPath;
        mDecoder = new MpVideoDecoder();
        mEncoder = new MpVideoEncoder();

        mStatus = kIdle;
        mFps = 0;
        mDuration = 0;
        mVideoMode = kPlaybackMovie;
        mCurrentFrame = 0;
        // -1 means no seek is waiting for its first frame.
        mPrevFrame = -1;

        mMovieSize = kNormalSize;
        mMoviePath = null;
        mVideoTexture = null;

        mOverlayImageTexture = 0;

        mDrawLock = new Object();
        mSeekSkipCnt = 0;

        mValidFaceMap = new HashMap<>();
    }

    /**
     * Set Listener
     * @param listener callback listener
     */
    public void SetListener(MpMovieListener listener) {
        Log.v(TAG, "SetListener");
        // May be null; every place that calls the listener checks it first.
        mListener = listener;
    }

    /**
     * Set Movie Data
     * @param path Movie data path
     * @return error code
     */
    public int SetMovieData(String path) {
        int errCode;
        Log.v(TAG, "SetMovieData: " + path);

        // Only an idle object accepts data; after a run, ClearData must return the object to kIdle
        // before a new movie can be set.
        if (mStatus != kIdle)
            return MpResult.kErrorInvalidState;

        if (path == null)
            return MpResult.kErrorInvalidParam;

        // The native engine reads the path first, and any non-zero result is returned unchanged.
        errCode = nativeSetMovieData(mMovieObj, path);
        if (errCode != 0) {
            Log.e(TAG, "SetMovieData failed");
            return errCode;
        }

        // Audio and video are expected under fixed names in the folder, with each path built by
        // plain string concatenation.
        String audioFile = path + sAudioFile;
        File file = new File(audioFile);
        if (!file.exists()){
            Log.e(TAG, "SetMovieData failed. audio data " + audioFile + " doesn't exist");
            return MpResult.kErrorIO;
        }

        String videoFile = path + sVideoFile;
        file = new File(videoFile);
        if (!file.exists()){
            Log.e(TAG, "SetMovieData failed. video data " + videoFile + " doesn't exist");
            return MpResult.kErrorIO;
        }

        // The decoder opens the video here so its duration can be read; Prepare later binds it to
        // an output surface.
        errCode = mDecoder.setDataSource(videoFile);
        if (errCode != 0) {
            Log.e(TAG, "SetMovieData failed. internal error.");
            return errCode;
        }
        mDuration = mDecoder.getDuration();

        // Width, height and face count come from native parameter keys 2, 3 and 5; the frame rate
        // is read in Prepare with key 1, so mFps in the log below still holds its previous value.
        mMovieWidth = nativeGetIntParam(mMovieObj, 2);
        mMovieHeight = nativeGetIntParam(mMovieObj, 3);
        mNumOfFace = nativeGetIntParam(mMovieObj, 5);

        Log.d(TAG, "Movie Params : Duration["+ mDuration + "] Fps[" + mFps + "] W[" + mMovieWidth + "] H[" + mMovieHeight + "]");

        // Each new movie starts in playback mode, so generate mode has to be selected through
        // SetIntParam after this call.
        mVideoMode = kPlaybackMovie;

        mMoviePath = path;
        mStatus = kInitialized;
        return MpResult.kSuccess;
    }

    /**
     * Clear Data
     * @return error code
     */
    public int ClearData() {
        Log.v(TAG, "ClearData");

        int errCode;

        // Allowed only while nothing plays: in the idle, initialized or stopped state.
        if (mStatus != kIdle && mStatus != kInitialized && mStatus != kStopped)
            return MpResult.kErrorInvalidState;

        int size = mValidFaceMap.size();

        // Loops over a copied key array because ClearFaceData removes entries from mValidFaceMap
        // during the loop.
        for(int i : mValidFaceMap.keySet().toArray(new Integer[size])) {
            ClearFaceData(i);
        }
        // Also drops any entries that ClearFaceData refused, such as indices at or above
        // mNumOfFace.
        mValidFaceMap.clear();

        // Only a negative native result counts as failure here.
        errCode = nativeClearData(mMovieObj);
        if (errCode < 0) {
            Log.e(TAG, "ClearData failed");
            return errCode;
        }

        mMoviePath = null;
        mStatus = kIdle;

        return MpResult.kSuccess;
    }

    /**
     * Set FaceData
     * @param data Face Data object
     * @return error code
     */
    public int SetFaceData(MpFaceData data) {
        Log.v(TAG, "SetFaceData");

        if (data == null) {
            return MpResult.kErrorInvalidParam;
        }
        // Delegates using the index stored inside the face data.
        return SetFaceData(data.GetIndex(), data);
    }

    /**
     * Set FaceData
     * @param index Face Data index
     * @param faceData Face Data
     * @return error code
     */
    public int SetFaceData(final int index, final MpFaceData faceData) {
        Log.v(TAG, "SetFaceData");
        if (index < 0 || faceData == null) {
            return MpResult.kErrorInvalidParam;
        }

        // Needs the control listener to reach the GL thread, and loads faces only while no
        // playback runs.
        if (mCtlListener == null)
            return MpResult.kErrorInvalidState;

        if (mStatus != kInitialized && mStatus != kStopped)
            return MpResult.kErrorInvalidState;

        // The native load runs on the GL thread while this thread waits on the latch;
        // mpReturnValue carries the result across threads.
        final CountDownLatch latch = new CountDownLatch(1);

        final mpReturnValue retVal = new mpReturnValue();
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                String faceJsonPath = faceData.GetFacePath();
                // A face given as a file path is loaded from that path; otherwise its native face
                // object handle is passed.
                if(faceJsonPath != null) {
                    ret = nativeSetFaceDataWithPath(mMovieObj, index, faceJsonPath, faceData.GetPartsPath(), faceData.mUseDefaultExp, faceData.mUseDecoItem);
                }else {
                    ret = nativeSetFaceDataWithObj(mMovieObj, index, faceData.GetFaceObject(), faceData.GetPartsPath(), faceData.mUseDefaultExp, faceData.mUseDecoItem);
                }
                retVal.SetValue(ret);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "SetFaceData is interrupted");
            e.printStackTrace();
        }
        int result = retVal.GetValue();
        // Only successfully loaded faces are recorded, so ClearFaceData and ClearData act on those
        // indices alone.
        if (result == MpResult.kSuccess) {
            mValidFaceMap.put(index, faceData);
        }
        return result;
    }

    /**
     * Clear FaceData
     * @param index Face Data index
     * @return error code
     */
    public int ClearFaceData(final int index) {
        Log.v(TAG, "ClearFaceData : " + index);
        // The index must lie in 0..mNumOfFace-1 and must have been set; with 3 faces, index 3
        // returns kErrorInvalidParam.
        if (index < 0 || index > (mNumOfFace -1)) {
            return MpResult.kErrorInvalidParam;
        }

        if (!mValidFaceMap.containsKey(index)) {
            return MpResult.kErrorInvalidParam;
        }

        // The map entry is removed before the native clear runs, so it is gone whatever the native
        // call returns.
        mValidFaceMap.remove(index);

        final mpReturnValue retVal = new mpReturnValue();
        final CountDownLatch latch = new CountDownLatch(1);
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                int ret = nativeClearFaceData(mMovieObj, index);
                retVal.SetValue(ret);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "ClearFaceData is interrupted");
            e.printStackTrace();
        }

        return retVal.GetValue();
    }

    /**
     * FreeFaceData
     * @param faceData Face Data
     * @return error code
     */
    public int FreeFaceData(final MpFaceData faceData) {
        Log.v(TAG, "FreeFaceData");
        if (faceData == null) {
            return MpResult.kErrorInvalidParam;
        }

        final mpReturnValue retVal = new mpReturnValue();
        final CountDownLatch latch = new CountDownLatch(1);
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Frees the native face object held by faceData on the GL thread, without
                // reference to any index slot.
                int ret = nativeFreeFaceData(mMovieObj, faceData.GetFaceObject());
                retVal.SetValue(ret);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "FreeFaceData is interrupted");
            e.printStackTrace();
        }

        return retVal.GetValue();

    }

    /**
     * Prepare generate
     * @return error code
     */
    public int Prepare() {
        Log.v(TAG, "Prepare");

        // Needs the GL handle from SetGLContext, since every texture below is created with it.
        if (mGLContext == null) {
            Log.e(TAG, "MpMovie is invalid status");
            return MpResult.kErrorInvalidState;
        }

        if (mStatus != kInitialized && mStatus != kStopped) {
            Log.e(TAG, "MpMovie is invalid status");
            return MpResult.kErrorInvalidState;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A texture from an earlier Prepare is deleted first, so running Prepare again
                // after Stop replaces the GL objects rather than adding to them.
                if (mVideoTexture != null) {
                    MpGLUtils.deleteVideoTexture(mGLContext, mVideoTexture);
                    mVideoTexture = null;
                }

                mVideoTexture = MpGLUtils.createVideoTexture(mGLContext);

                prepareVertex();
                // The FBO takes the output size, for example 640x360 for mail size on a 1280x720
                // source, which matches the size saveMovie reads back.
                if (sUseFBO && mVideoMode == kGenerateMovie) {
                    if (mFBO != null) {
                        MpGLUtils.deleteFrameBufferObject(mGLContext, mFBO);
                        mFBO = null;
                    }
                    int w = mMovieWidth;
                    int h = mMovieHeight;
                    if (mMovieSize == kSmallSize) {
                        w = (int) (mMovieWidth / movieSizeDiv);
                        h = (int) (mMovieHeight / movieSizeDiv);
                    } else if (mMovieSize == kMailSize) {
                        w = (int) (mMovieWidth / mailSizeDiv);
                        h = (int) (mMovieHeight / mailSizeDiv);
                    }
                    mFBO = MpGLUtils.createFrameBufferObject(mGLContext, w, h);
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Play is interrupted");
            e.printStackTrace();
        }
        // Runs after the latch so that mVideoTexture exists; the decoder then renders into its
        // SurfaceTexture.
        if (mDecoder.prepare(mVideoTexture.mSurface) != MpResult.kSuccess) {
            Log.e(TAG, "Decoder prepare failed");
            return MpResult.kErrorOthers;
        }

        nativePrepare(mMovieObj);

        mTakeScreenShot = false;

        // The frame rate is only available after native preparation, and a negative value is
        // rejected.
        mFps = nativeGetIntParam(mMovieObj, 1);
        if (mFps < 0) {
            Log.e(TAG, "Invalid Fps detected");
            return MpResult.kErrorOthers;
        }
        // At 25 fps this gives 40 ms per frame, the unit used to turn pts values and seek times
        // into frame indices.
        mTimePerFrame = 1000.0f / mFps;

        Log.d(TAG, "Frame Rate " + mFps);

        mStatus = kPrepared;

        return MpResult.kSuccess;
    }

    /**
     * Start generate
     * @return error code
     */
    public int Play() {
        Log.v(TAG, "Play");
        if (mStatus != kPrepared) {
            Log.e(TAG, "MpMovie is invalid status");
            return MpResult.kErrorInvalidState;
        }
        mIsDetect1stFrame = false;
        // The same audio file is passed to the encoder and also played through MediaPlayer.
        String audioFile= mMoviePath + sAudioFile;

        if (mVideoMode == kGenerateMovie) {
            if (mOutMoviePath == null) {
                Log.e(TAG, "OutputMoviePath is not set in kGenerateMovie mode");
                return MpResult.kErrorInvalidState;
            }
            // The finished callback restores playback mode and normal size, so the next run starts
            // from the defaults.
            mEncoder.SetMpVideoEncoderListener(new MpVideoEncoder.EncoderListener() {
                @Override
                public void onGenerateMovieFinished(int errCode) {
                    Log.d(TAG, "onGenerateMovieFinished");
                    if (mListener != null) {
                        mListener.onGenerateMovieFinished(errCode);
                    }
                    mVideoMode = kPlaybackMovie;
                    mMovieSize = kNormalSize;
                }
            });
            int errCode;
            // Encoder size and bit rate follow mMovieSize with the same truncated division Prepare
            // uses for the FBO, so the encoder buffers match the pixels saveMovie reads.
            if (mMovieSize ==  kSmallSize) {
                int w = (int) (mMovieWidth / movieSizeDiv);
                int h = (int) (mMovieHeight / movieSizeDiv);
                errCode = mEncoder.PrepareEnc(w, h, mFps, BIT_RATE_SMALL, mOutMoviePath, audioFile, mWorkArea);
            } else if (mMovieSize ==  kMailSize) {
                int w = (int) (mMovieWidth / mailSizeDiv);
                int h = (int) (mMovieHeight / mailSizeDiv);
                errCode = mEncoder.PrepareEnc(w, h, mFps, BIT_RATE_MAIL, mOutMoviePath, audioFile, mWorkArea);

            } else {
                int w = mMovieWidth;
                int h = mMovieHeight;
                errCode = mEncoder.PrepareEnc(w, h, mFps, BIT_RATE_NORMAL, mOutMoviePath, audioFile, mWorkArea);
            }
            if (errCode != 0) {
                Log.e(TAG, "Encoder prepare failed");
                return errCode;
            }
            mEncoder.start();
        }
        // displayMovie starts this player once the first video frame's time is known.
        mSoundPlayer = MediaPlayer.create(mContext, Uri.parse(audioFile));

        mDecoder.play();
        // Tells displayMovie to seek the audio to the first frame's pts before it starts playing.
        mIsStartAudio = true;

        mStatus = kStarted;

        final CountDownLatch latch = new CountDownLatch(1);
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                // nativePlay runs on the GL thread, and the caller waits for it before asking the
                // renderer to start.
                nativePlay(mMovieObj);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Play is interrupted");
            e.printStackTrace();
        }

        if (mCtlListener != null) {
            // In generate mode the renderer receives the source size divided by movieSizeDiv,
            // whatever mMovieSize is; in playback it receives 0,0.
            if (mVideoMode == kGenerateMovie) {
                mCtlListener.onRequestStartRenderer((int) (mMovieWidth / movieSizeDiv), (int) (mMovieHeight / movieSizeDiv));
            } else {
                mCtlListener.onRequestStartRenderer(0, 0);
            }
        }
        // A fresh timer for each Play; displayMovie starts it from the first frame's pts.
        mTimer = new MpTimer();
        return MpResult.kSuccess;
    }

    /**
     * Pause playback movie mode
     * @return error code
     */
    public int Pause() {
        Log.v(TAG, "Pause");
        // Only playback mode can pause, and pausing an already paused movie succeeds without
        // change.
        if (mVideoMode == kGenerateMovie) {
            return MpResult.kErrorInvalidState;
        }

        if (mStatus == kPaused) {
            return MpResult.kSuccess;
        }

        if (mStatus != kStarted) {
            return MpResult.kErrorInvalidState;
        }

        if (mStatus == kStarted) {
            mStatus = kPaused;
            // Pauses the audio and the timer; while paused, displayMovie fetches no new frames but
            // keeps redrawing the current texture.
            mSoundPlayer.pause();
            mTimer.pause();
        }
        return MpResult.kSuccess;
    }

    /**
     * Resume paused playback movie mode
     * @return error code
     */
    public int UnPause() {
        Log.v(TAG, "UnPause");
        if (mVideoMode == kGenerateMovie) {
            return MpResult.kErrorInvalidState;
        }

        if (mStatus == kStarted) {
            return MpResult.kSuccess;
        }

        if (mStatus != kPaused) {
            return MpResult.kErrorInvalidState;
        }

        if (mStatus == kPaused) {
            mSoundPlayer.start();
            mTimer.unPause();
            mStatus = kStarted;
        }
        return MpResult.kSuccess;
    }

    /**
     * Stop generate&playback movie
     */
    public int Stop() {
        Log.v(TAG, "Stop");

        // Stopping twice succeeds.
        if (mStatus == kStopped) {
            Log.e(TAG, "MpMovie is Stopped");
            return MpResult.kSuccess;
        }

        if (mStatus != kStarted && mStatus != kPaused) {
            return MpResult.kErrorInvalidState;
        }
        // The status change and media release happen under mDrawLock, so a displayMovie in
        // progress finishes first and any later call sees kStopped and returns.
        synchronized (mDrawLock) {
            mStatus = kStopped;
            mSoundPlayer.stop();
            mSoundPlayer.release();
            mDecoder.stop();
            // The encoder is stopped in both modes.
            mEncoder.stop();
        }
        if (mCtlListener != null) {
            mCtlListener.onRequestStopRenderer();
        }

        final CountDownLatch latch = new CountDownLatch(1);

        // GL objects are deleted on the GL thread; the FBO and the overlay exist only in generate
        // mode.
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeStop(mMovieObj);
                if (mVideoTexture != null) {
                    MpGLUtils.deleteVideoTexture(mGLContext, mVideoTexture);
                    mVideoTexture = null;
                }
                if (mVideoMode == kGenerateMovie) {
                    if (sUseFBO) {
                        if (mFBO != null) {
                            MpGLUtils.deleteFrameBufferObject(mGLContext, mFBO);
                            mFBO = null;
                        }
                    }
                    if (mOverlayImageTexture > 0) {
                        MpGLUtils.deleteTexture(mGLContext, mOverlayImageTexture);
                        mOverlayImageTexture = 0;
                    }
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Stop is interrupted");
            e.printStackTrace();
        }
        // Mode and size return to their defaults, so generate mode must be selected again before
        // the next generate run.
        mVideoMode = kPlaybackMovie;
        mMovieSize = kNormalSize;

        return MpResult.kSuccess;
    }

    /**
     * Suspend operation
     * @return error
     */
    public int Suspend() {
        Log.v(TAG, "Suspend");
        // Outside playback, suspend and resume do nothing and report success.
        if (mStatus != kStarted && mStatus != kPaused) {
            return MpResult.kSuccess;
        }

        // A paused movie stays paused and only a running one pauses its audio and timer; the
        // status stays the same, so Resume can tell the two cases apart.
        if (mStatus == kStarted) {
            mSoundPlayer.pause();
            mTimer.pause();
        }

        if (mCtlListener != null) {
            mCtlListener.onRequestStopRenderer();
        }
        return MpResult.kSuccess;
    }

    /**
     * Resume operation
     * @return error
     */
    public int Resume() {
        Log.v(TAG, "Resume");
        if (mStatus != kStarted && mStatus != kPaused) {
            return MpResult.kSuccess;
        }

        if (mStatus == kStarted) {
            mSoundPlayer.start();
            mTimer.unPause();
        }

        if (mCtlListener != null) {
            if (mVideoMode == kGenerateMovie) {
                mCtlListener.onRequestStartRenderer((int) (mMovieWidth / movieSizeDiv), (int) (mMovieHeight / movieSizeDiv));
            } else {
                mCtlListener.onRequestStartRenderer(0, 0);
            }
        }
        return MpResult.kSuccess;
    }

    /**
     * Seek to SpecifyPlaybackPosition
     * @param msec target position in milliseconds
     * @return error
     */
    public int SeekTo(int msec) {
        Log.d(TAG, "SeekTo : " + msec + " From " + mCurrentFrame * mTimePerFrame);

        // The position must lie within 0..mDuration milliseconds.
        if (msec < 0 || msec > mDuration) {
            return MpResult.kErrorInvalidParam;
        }

        if (mVideoMode == kGenerateMovie) {
            return MpResult.kErrorInvalidState;
        }
        if (mStatus != kStarted && mStatus != kPaused) {
            return MpResult.kErrorInvalidState;
        }
        // Before the first frame is shown, no seek is done and success is returned.
        if (mCurrentFrame == 0) {
            return MpResult.kSuccess;
        }

        // Decoder, frame counters and timer change under mDrawLock, so displayMovie never sees a
        // seek that is only partly applied.
        synchronized (mDrawLock) {
            if (mSoundPlayer.isPlaying()) {
                mSoundPlayer.pause();
            }
            mDecoder.seekTo(msec);
            mPrevFrame = mCurrentFrame;
            // At 40 ms per frame, seeking to 1000 gives frame 25; displayMovie then resets it from
            // the pts of the first frame it shows.
            mCurrentFrame = (int) ((float) msec / mTimePerFrame);
            // displayMovie starts the new timer from the first frame shown after the seek and
            // seeks the audio to that frame's pts.
            mTimer = new MpTimer();
            mIsStartAudio = true;
            mIsDetect1stFrame = false;
            // One decoded frame after the seek is discarded before a frame is shown.
            mSeekSkipCnt = 1;
        }

        return MpResult.kSuccess;
    }

    /**
     * Take screen shot
     * @return error
     */
    public int TakeScreenShot() {
        if (mVideoMode != kPlaybackMovie) {
            return MpResult.kErrorInvalidState;
        }
        if (mStatus != kStarted && mStatus != kPaused) {
            return MpResult.kErrorInvalidState;
        }

        // Allows one capture at a time, because mScrBmp stays set until the delivery thread clears
        // it.
        if (mScrBmp != null) {
            return MpResult.kErrorInvalidState;
        }
        // Sized to the last drawn surface; the next displayMovie reads the pixels on the GL
        // thread.
        mScrBmp = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);

        mTakeScreenShot = true;
        return MpResult.kSuccess;
    }

    /**
     * Set Int parameters
     * @param key identity of the parameter
     * @param value value of the parameter
     * @return error
     */
    public int SetIntParam(int key, int value) {
        // An invalid mode value returns kErrorInvalidState, not kErrorInvalidParam.
        if (key == KEY_MODE) {
            if (value != kPlaybackMovie && value != kGenerateMovie) {
                return MpResult.kErrorInvalidState;
            }
            mVideoMode = value;
            return MpResult.kSuccess;
        } else if (key == KEY_OUTPUT_MOVIE_SIZE) {
            // Output size requires generate mode, so KEY_MODE must be set before
            // KEY_OUTPUT_MOVIE_SIZE.
            if (mVideoMode != kGenerateMovie) {
                return MpResult.kErrorInvalidState;
            }
            if (value == kSmallSize || value == kMailSize || value== kNormalSize) {
                mMovieSize = value;
                return MpResult.kSuccess;
            } else {
                return MpResult.kErrorInvalidParam;
            }
        }
        return MpResult.kErrorInvalidParam;
    }

    /**
     * Get Int parameters
     * @param key identity of the parameter
     * @return value
     */
    public int GetIntParam(int key) {
        // Returns cached values, and -1 for any other key; the frame rate stays 0 until the first
        // Prepare.
        switch (key) {
            case KEY_FRAME_WIDTH:
                return mMovieWidth;
            case KEY_FRAME_HEIGHT:
                return mMovieHeight;
            case KEY_DURATION:
                return (int)mDuration;
            case KEY_FRAME_RATE:
                return mFps;
            case KEY_NUMOFFACE:
                return mNumOfFace;
            case KEY_MODE:
                return mVideoMode;
            default:
                return -1;
        }
    }

    /**
     * Set string parameters
     * @param key identity of the parameter
     * @param value value of the parameter
     * @return error
     */
    public int SetStringParam(int key, String value) {
        if (value == null) {
            return MpResult.kErrorInvalidParam;
        }

        // The output path is accepted only in generate mode, so KEY_MODE must be set first.
        if (key == KEY_OUTPUT_MEDIA) {
            if (mVideoMode != kGenerateMovie) {
                return MpResult.kErrorInvalidState;
            }
            mOutMoviePath = value;
            return MpResult.kSuccess;
        }

        return MpResult.kErrorInvalidParam;
    }
    /**
     * Get generate & playBack position
     * @return position
     */
    public long GetCurrentPosition() {
        // Returns 0 until Prepare sets the frame rate; the integer math truncates, so frame 45 at
        // 30 fps gives 45000 / 30 = 1500 ms.
        if (mFps == 0) {
            return 0;
        }
        return ((mCurrentFrame * 1000) / mFps);
    }

    /**
     * Get current status
     * @return status
     */
    public int GetCurrentStatus() {
        return mStatus;
    }

    /**
     *
     * @param index index of the face
     * @param bitmap image to generate face
     * @return error code
     */
    public int GenerateFace(int index, Bitmap bitmap) {
        if (index < 0 || index > (mNumOfFace -1) || bitmap == null) {
            return MpResult.kErrorInvalidParam;
        }

        // Success here means the arguments passed the checks and the native call was made.
        nativeGenerateFace(mMovieObj, index, bitmap);
        return MpResult.kSuccess;
    }

    /**
     *
     * @param bmp Bitmap to set
     * @param position position to set
     * @param msec time to set
     * @return error code
     */
    public int SetOverlayImage(final Bitmap bmp, final int position, final int msec) {
        Log.v(TAG, "SetOverlayImage");
        if (mVideoMode != kGenerateMovie) {
            return MpResult.kErrorInvalidState;
        }

        if (position != kMovieTop && position != kMovieEnd) {
            return MpResult.kErrorInvalidParam;
        }

        // msec is the switch time, checked against mDuration; saveMovie converts it into a frame
        // index.
        if (msec < 0 || msec > mDuration) {
            return MpResult.kErrorInvalidParam;
        }

        final GL10 gl = mGLContext;
        final CountDownLatch latch = new CountDownLatch(1);
        mCtlListener.execOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Any existing overlay texture is deleted first, so at most one overlay exists at
                // a time.
                if (mOverlayImageTexture > 0) {
                    MpGLUtils.deleteTexture(gl, mOverlayImageTexture);
                    mOverlayImageTexture = 0;
                }
                mOverlayImageTexture = MpGLUtils.createTextureWithBmp(gl, bmp);
                mOverlayPos = position;
                mOverlayMsec = msec;
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "SetFaceData is interrupted");
            e.printStackTrace();
        }

        return MpResult.kSuccess;
    }

    /**
     * Get image for face item
     * @param index number of face
     * @param mode target Item
     * @return item image, or null on failure
     */
    public Bitmap GetFaceItemImage(int index, int mode) {
        Bitmap bmp = null;
        // mode is expected in the FACE_ITEM_BASE range, such as kDecoInfo; both native calls
        // receive mode minus 0x3000.
        if (index < 0 || index > (mNumOfFace -1) || mode < 0) {
            return null;
        }

        // Native code reports the item's side length, and the bitmap is made square at size by
        // size.
        int size = nativeGetFaceItemImageWidth(mMovieObj, index, mode - FACE_ITEM_BASE);

        bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int errCode = nativeGetFaceItemImage(mMovieObj, index, mode - FACE_ITEM_BASE ,bmp);
        if (errCode != 0) {
            return null;
        }
        return bmp;
    }

    //Internal Function
    void SetGLContext(GL10 gl) {
        mGLContext = gl;
    }

    void SetControlListener(MpMovieControlListener ctlListener) {
        mCtlListener = ctlListener;
    }

    /**
     * Left empty; new frames are fetched by polling the decoder during drawing.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    void SetWorkArea(String workPath) {
        // Updates both the native copy and the Java copy; Play passes the Java copy to the
        // encoder.
        nativeSetWorkArea(mMovieObj, workPath);
        mWorkArea = workPath;
    }

    /**
     * Wraps a native face object handle in MpFaceData for the listener; when type is true the face
     * is marked to use the default expression, a flag that SetFaceData later passes to native
     * code.
     */
    void generateFaceFinished(int index, int status, long faceObj, boolean type) {
        Log.d(TAG, "FaceObject" + faceObj);
        MpFaceData fd = new MpFaceData(index, faceObj);
        if (type) {
            fd.mUseDefaultExp = true;
        }
        if (mListener != null) {
            mListener.onGenerateFaceFinished(index, fd);
        }
    }

    /**
     * Copies the quad arrays into direct, native-order buffers of 4 bytes per float, as GL pointer
     * calls require, and rewinds them so drawing starts from the first value.
     */
    void prepareVertex() {
        /** the vertex buffer */
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());// use the device hardware's native byte order
        mVertexBuffer = vbb.asFloatBuffer();// create a floating point buffer from the ByteBuffer

        mVertexBuffer.put(vertices);// add the coordinates to the FloatBuffer
        mVertexBuffer.position(0);// set the buffer to read the first coordinate

        /** the texture buffer */
        ByteBuffer tbb = ByteBuffer.allocateDirect(texture.length * 4);// (# of coordinate values * 4 bytes per float)
        tbb.order(ByteOrder.nativeOrder());// use the device hardware's native byte order
        mTextureBuffer = tbb.asFloatBuffer();// create a floating point buffer from the ByteBuffer
        mTextureBuffer.put(texture);// add the coordinates to the FloatBuffer
        mTextureBuffer.position(0);// set the buffer to read the first coordinate
    }
    /**
     * Called for each frame on the GL thread with the surface size; it returns at once for a GL
     * object other than the one given to SetGLContext.
     */
    void DrawOneFrame(GL10 gl, int w, int h) {
        int errCode = -1;
        if (gl.hashCode() != mGLContext.hashCode()) {
            return;
        }

        // The size is recorded even when stopped, so TakeScreenShot and displayMovie use the
        // latest surface size.
        mScreenWidth = w;
        mScreenHeight = h;
        if (mStatus == kStopped) {
            return;
        }

        // errCode stays -1 when nothing is drawn, as in kPrepared; only 1, which means end of
        // stream, triggers the shutdown below.
        if (mStatus == kStarted || mStatus == kPaused) {
            if (mVideoMode == kPlaybackMovie) {
                errCode = displayMovie(gl);
            } else {
                errCode = saveMovie(gl);
            }
        }
        // End-of-stream shutdown runs here on the GL thread, so GL objects are deleted directly
        // without posting.
        if (errCode == 1) {
            mStatus = kStopped;
            mSoundPlayer.stop();
            mSoundPlayer.release();
            mDecoder.stop();

            nativeStop(mMovieObj);

            if (mCtlListener != null) {
                mCtlListener.onRequestStopRenderer();

            }
            // Only playback reports completion here; generate mode reports it through the
            // encoder's onGenerateMovieFinished, which also resets mode and size.
            if (mVideoMode == kPlaybackMovie) {
                if (mListener != null) {
                    mListener.onPlaybackMovieFinished(0);
                }
                mVideoMode = kPlaybackMovie;
                mMovieSize = kNormalSize;
            }

            if (mVideoTexture != null) {
                MpGLUtils.deleteVideoTexture(mGLContext, mVideoTexture);
                mVideoTexture = null;
            }
            if (mVideoMode == kGenerateMovie) {
                if (sUseFBO) {
                    if (mFBO != null) {
                        MpGLUtils.deleteFrameBufferObject(mGLContext, mFBO);
                        mFBO = null;
                    }
                }
                if (mOverlayImageTexture > 0) {
                    MpGLUtils.deleteTexture(mGLContext, mOverlayImageTexture);
                    mOverlayImageTexture = 0;
                }
            }
        }
    }

    /**
     * Draws one playback frame: it captures the screen if requested, picks the decoded frame whose
     * time matches the playback timer, draws it, then has native code draw the faces at that time.
     * Returns 1 at end of stream and 0 otherwise.
     */
    private int displayMovie(GL10 gl) {
        int errCode = 0;
        boolean eos = false;

        // The capture runs before anything is drawn in this call, so it reads the image left by
        // the previous call.
        if (mTakeScreenShot) {
            mTakeScreenShot = false;
            int pixSrc[] = new int[mScreenWidth * mScreenHeight];
            int pixDst[] = new int[mScreenWidth * mScreenHeight];
            IntBuffer ib = IntBuffer.wrap(pixSrc);
            ib.position(0);
            gl.glReadPixels(0, 0, mScreenWidth, mScreenHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            // On a 4-row surface, source row 0 goes to destination row 3 and row 3 to row 0, while
            // a pixel 0xFF0000FF becomes 0xFFFF0000.
            int pix = 0;
            for (int y = 0, my = 0; y < mScreenHeight; y++, my++) {
                for (int x = 0; x < mScreenWidth; x++) {
                    pix = pixSrc[(y * mScreenWidth + x)];
                    //R<->B Convert
                    pix = (pix & 0xff00ff00) | ((pix & 0x00ff0000) >> 16) | ((pix & 0x000000ff) << 16);
                    // flip vertically, GL rows start at the bottom
                    pixDst[((mScreenHeight - my - 1) * mScreenWidth + x)] = pix;
                }
            }
            mScrBmp.setPixels(pixDst, 0, mScreenWidth, 0, 0, mScreenWidth, mScreenHeight);
            // The listener runs on its own thread so the GL thread is not held. mScrBmp is cleared
            // after delivery, or at once with no listener, and TakeScreenShot refuses new requests
            // until then.
            th = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (mListener != null) {
                            mListener.onScreenShotFinished(mScrBmp);
                    }
                    mScrBmp = null;
                }
            });
            th.start();
        }
        synchronized (mDrawLock) {
            // Stop may have run since DrawOneFrame checked the status; its player and decoder are
            // released.
            if (mStatus == kStopped) {
                return 0;
            }
            boolean detectFrame = false;
            // While paused no frame is fetched; the last texture is redrawn below.
            if (mStatus != kPaused) {
                // The first frame after Play or SeekTo sets the frame index, the timer start and
                // the audio start point.
                if (!mIsDetect1stFrame) {
                    VideoFrame frame = mDecoder.getVideoFrame();
                    if (frame == null) {
                        return 0;
                    } else if (mSeekSkipCnt > 0) {
                        //skip skipCnt frames
                        mVideoTexture.mSurface.updateTexImage();
                        // Latching and releasing the skipped frame frees the decoder output for
                        // the next one; nothing is drawn in this call.
                        mDecoder.releaseVideoFrame();

                        mSeekSkipCnt--;
                        return 0;
                    }
                    long pts = frame.GetPts();
                    // Rounds pts to the nearest frame: pts 1020 at 40 ms per frame gives
                    // (int)(25.5 + 0.5) = 26.
                    mCurrentFrame = (int) ((float) pts / mTimePerFrame + 0.5f);
                    mTimer.start(pts);
                    if (mIsStartAudio) {
                        // The audio is seeked to the video frame's pts in milliseconds and started
                        // only once per Play or seek.
                        mSoundPlayer.seekTo((int) pts);
                        mSoundPlayer.start();
                        mIsStartAudio = false;
                    }
                    mIsDetect1stFrame = true;

                    // The first frame after the seek is now shown, so faces follow mCurrentFrame
                    // again instead of the pre-seek frame.
                    if (mPrevFrame > 0) {
                        mPrevFrame = -1;
                    }
                    detectFrame = true;
                }
                else {
                    // Target frame from the timer's elapsed milliseconds: 2000 ms at 25 fps gives
                    // frame 50; frames are fetched only while the shown frame is behind that
                    // target.
                    int endPosition = (int) (mTimer.getCurrentTime() * (float) mFps / 1000.0f);
                    if (mCurrentFrame < endPosition) {
                        // Decoded frames earlier than the target are dropped to catch up; the
                        // first one at or past the target is kept for display.
                        while (true) {

                            VideoFrame videoFrame = mDecoder.getVideoFrame();
                            if (videoFrame == null) {
                                // No frame while the decoder has stopped playing counts as end of
                                // stream; no frame while it still plays just waits for the next
                                // call.
                                if (!mDecoder.isPlaying()) {
                                    return 1;
                                }
                                break;
                            }
                            // The EOS flag of the last examined frame is kept and, if set, becomes
                            // the return value 1 after drawing.
                            eos = videoFrame.IsEOS();

                            int fp = (int) (videoFrame.GetPts() / mTimePerFrame + 0.5f);
                            if (fp >= endPosition) {
                                detectFrame = true;
                                mCurrentFrame = fp;
                                break;
                            }
                            mDecoder.releaseVideoFrame();
                        }
                    }
                }

                // Progress is reported on every call that is not paused, even when no new frame
                // was chosen.
                if (mListener != null) {
                    mListener.onPlaybackMovieInProgress(0, GetCurrentPosition());
                }
            }

            // Only a newly chosen frame is latched into the texture and released; otherwise the
            // previous texture contents are drawn again.
            if (mIsDetect1stFrame && detectFrame) {
                mVideoTexture.mSurface.updateTexImage();
                mDecoder.releaseVideoFrame();
            }

            long position;
            // During a pending seek, faces are drawn at the pre-seek frame; frame 25 at 25 fps
            // gives position (long)(1000 + 0.5) = 1000 ms.
            if (mPrevFrame > 0) {
                position = (long) (((mPrevFrame) * 1000.0f) / (float) mFps + 0.5f);
            } else {
                position = (long) (((mCurrentFrame) * 1000.0f) / (float) mFps + 0.5f);
            }
            MpGLUtils.setViewPort(gl, mScreenWidth, mScreenHeight);

            MpGLUtils.drawTexture(gl, mVideoTexture.mTexture, mVertexBuffer, mTextureBuffer, vertices.length / 3);

            // Faces are drawn over the video at the computed time, using the screen size.
            nativeDrawFace(mMovieObj, position, mScreenWidth, mScreenHeight);

            if (eos) {
                errCode = 1;
            }
        }
        return errCode;
    }


    /**
     * Wraps a float array in a direct, native-order buffer rewound to the start, as
     * glVertexPointer and glTexCoordPointer need.
     */
    private FloatBuffer Make2DRectBuffer(float[] array) {
        ByteBuffer bbuff = ByteBuffer.allocateDirect(array.length * 4 * 2);
        bbuff.order(ByteOrder.nativeOrder());
        FloatBuffer buff = bbuff.asFloatBuffer();
        buff.put(array);
        buff.position(0);
        return buff;
    }

    /**
     * Renders one generate-mode frame: it takes the next decoded frame without timer pacing, draws
     * video, faces and overlay into the output-sized FBO, reads the pixels into an encoder input
     * buffer, then draws the FBO on screen. Returns 1 once the EOS frame is queued.
     */
    private int saveMovie(GL10 gl) {
        boolean eos = false;
        int errCode = 0;
        int width = mMovieWidth;
        int height = mMovieHeight;

        if (mMovieSize == kSmallSize) {
            width = (int) (mMovieWidth / movieSizeDiv);
            height = (int) (mMovieHeight / movieSizeDiv);
        } else if (mMovieSize == kMailSize) {
            width = (int) (mMovieWidth / mailSizeDiv);
            height = (int) (mMovieHeight / mailSizeDiv);
        }

        long position = 0;
        VideoFrame videoFrame = mDecoder.getVideoFrame();

        // No frame is ready yet, so nothing is drawn or encoded in this call.
        if (videoFrame == null) {
            return 0;
        } else {

            eos = videoFrame.IsEOS();
            long pts = videoFrame.GetPts();
            // The EOS frame is timed at mDuration so the last progress report reaches the end;
            // 10000 ms at 40 ms per frame gives (int)(250 + 0.5) = 250.
            int fp = (int) ((eos ? mDuration : pts) / mTimePerFrame + 0.5f);

            mCurrentFrame = fp;

            if (mListener != null) {
                mListener.onGenerateMovieInProgress(0, GetCurrentPosition());
            }

            mVideoTexture.mSurface.updateTexImage();
            mDecoder.releaseVideoFrame();
        }
        // Face time comes from the frame index, so it falls on whole frames: frame 26 at 40 ms per
        // frame gives 1040 ms.
        position = (long) ((float) mCurrentFrame * mTimePerFrame);

        if (sUseFBO) {
            MpGLUtils.bindFBO(gl, mFBO);
        }
        MpGLUtils.setViewPort(gl, width, height);

        MpGLUtils.drawTexture(gl, mVideoTexture.mTexture, mVertexBuffer, mTextureBuffer, vertices.length / 3);

        nativeDrawFace(mMovieObj, position, width, height);

        // With kMovieTop and msec 2000 at 40 ms per frame, overlayFrame is 50, so frames 0 to 50
        // show the image; kMovieEnd shows it from frame 50 onward.
        if (mOverlayImageTexture > 0) {
            int overlayFrame = (int) ((float) mOverlayMsec / mTimePerFrame + 0.5f);

            if ((mOverlayPos == kMovieTop && mCurrentFrame <= overlayFrame)
                    || (mOverlayPos == kMovieEnd && mCurrentFrame >= overlayFrame)) {

                MpGLUtils.setViewPort(gl, width, height);
                MpGLUtils.drawOverlayImage(gl, mOverlayImageTexture, mVertexBuffer, mTextureBuffer);
            }
        }

        int[] buf = null;
        // Retries every 5 ms until the encoder has a free input buffer, so the GL thread blocks
        // while the encoder falls behind.
        while (true) {
            buf = mEncoder.DequeueInputBuffer();
            if (buf != null) {
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        IntBuffer ib = IntBuffer.wrap(buf);
        ib.position(0);
        // Reads the output-sized image from the bound FBO into the encoder buffer; width and
        // height match the size Play gave PrepareEnc.
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // The EOS flag is passed along with the last frame's pixels.
        mEncoder.EnqueueInputBuffer(buf, eos);
        if (sUseFBO) {
            MpGLUtils.unbindFBO(gl);

            //Render the FBO texture to the screen
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // The projection maps the unit square with y running downward from a top-left origin.
            gl.glOrthof(0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // The on-screen copy uses the output size as its viewport, not the screen size.
            gl.glViewport(0, 0, width, height);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mFBO.mTexture);
            float[] vert = new float[] {
                    0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f
            };
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, Make2DRectBuffer(vert));
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, Make2DRectBuffer(vert));

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        if (eos) {
            errCode = 1;
        }
        return errCode;
    }

    /**
     * Mutable int box that lets a GL-thread runnable hand a native result to the waiting caller;
     * it starts at 0.
     */
    private class mpReturnValue {
        private int ret;
        mpReturnValue() {
            ret = 0;
        }
        public void SetValue(int val) {
            ret = val;
        }
        public int GetValue() {
            return ret;
        }
    }

    /**
     * Callbacks to the app; onScreenShotFinished runs on a new thread, and the playback progress
     * and finished callbacks come from DrawOneFrame on the GL thread.
     */
    public interface MpMovieListener {
        void onGenerateFaceFinished(int index, MpFaceData faceData);

        void onGenerateMovieFinished(int errCode);

        void onGenerateMovieInProgress(int errCode, long position);

        void onPlaybackMovieFinished(int errCode);

        void onPlaybackMovieInProgress(int errCode, long position);

        void onScreenShotFinished(Bitmap bitmap);
    }

    /**
     * Callers block on a latch until the runnable passed to execOnGLThread has run, so methods
     * that post GL work can be called from the GL thread only if execOnGLThread runs the runnable
     * inline.
     */
    public interface MpMovieControlListener {
        void execOnGLThread(Runnable runnable);

        void onRequestStartRenderer(int width, int height);

        void onRequestStopRenderer();
    }

    /**
     * native functions
     */
    private native static long nativeCreateMpMovie(String strPath);
    /**
     * Each native call takes the handle from nativeCreateMpMovie as its first argument; callers
     * treat a non-zero int result as failure, except for nativeClearData, which fails only when
     * negative.
     */
    private static native int nativeSetWorkArea(long obj, String strPath);
    private static native int nativeSetMovieData(long obj, String fileName);
    private native static int nativeClearData(long obj);
    private native static int nativeSetCallbackListener(long obj, Object movie);
    private native static int nativeGenerateFace(long obj, int index, Bitmap bmp);
    private static native int nativePrepare(long obj);
    private static native int nativePlay(long obj);
    private static native int nativeDrawFace(long obj, long msec, int w, int h);
    private static native int nativeStop(long obj);
    private native static int nativeGetIntParam(long obj, int key);
    private native static int nativeSetFaceDataWithObj(long obj, int index, long faceData, String partsPath, boolean autoExpressionFlag, boolean decoFlag);
    private native static int nativeSetFaceDataWithPath(long obj, int index, String facePath, String partsPath, boolean autoExpressionFlag, boolean decoFlag);
    private native static int nativeClearFaceData(long obj, int index);
    private native static int nativeFreeFaceData(long obj, long faceData);

    private native static int nativeGetFaceItemImage(long obj, int index, int mode, Bitmap bmp);
    private native static int nativeGetFaceItemImageWidth(long obj, int index, int mode);
}
