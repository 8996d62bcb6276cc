/*
 * Hosts a movie on a GL view. SetRenderTarget adds a MySurfaceView to the given layout with this
 * object as its renderer, and CreateMpMovie builds an MpMovieIf that reports back through the
 * control-listener methods here. The view's callbacks hand the GL context to the movie and notify
 * the listener once the surface exists. Each frame is drawn through the movie while rendering is
 * enabled, and cleared to black otherwise. SetRenderTarget or Init must run before CreateMpMovie,
 * and CreateMpMovie before the surface is created, since those paths read mContext and mMovie.
 */
package com.velvavan.mpmovie;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velvavan.mpmovie.MpMovieType.MpResult;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MpMovieManager implements GLTextureView.Renderer, MpMovieIf.MpMovieControlListener {

    private static final String LOG_TAG = "MpMovieManager";

    /* For notifying when the rendering target becomes prepared. */
    public interface MpMovieManagerListener {
        void onRenderTargetPrepared();
    }

    private MpMovieIf mMovie;
    private Context mContext;
    MySurfaceView mGLview;

    private int mWidth;
    private int mHeight;

    private MpMovieManagerListener mListener;
    /**
     * Set by the start and stop callbacks and read by onDrawFrame each frame; volatile so the
     * change is seen there.
     */
    private volatile boolean mIsRenderingEnable = false;

    /* Prepare for MpMovie's rendering. View, context and listener are all required. */
    public void SetRenderTarget(ViewGroup v, Context ctx, MpMovieManagerListener listener) {

        // Any null argument returns with nothing changed and no view attached.
        if (v == null || ctx == null || listener == null) {
            return;
        }

        // Init sets mContext, which the Activity cast below needs; a non-Activity context throws
        // ClassCastException.
        Init(ctx);

        /* Enable hardware acceleration for the activity's window. */
        ((Activity)mContext).getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        mListener = listener;

        mGLview = new MySurfaceView(ctx);
        mGLview.setRenderer(this);

        // レイアウトの作成
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        v.addView(mGLview, params);
    }

    public int ResizeRenderTarget(int width, int height) {

        // Non-positive sizes return kErrorInvalidParam (-2) with the view untouched. Otherwise the
        // view's layout size changes and 0 is returned; SetRenderTarget must have run first.
        if (width <= 0 || height <= 0) {
            return MpResult.kErrorInvalidParam;
        }

        ViewGroup.LayoutParams layoutParams = mGLview.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mGLview.requestLayout();

        return 0;
    }

    public MpMovieIf CreateMpMovie(String path) {

        // Replaces any earlier movie; the app's cache directory becomes its work area.
        mMovie = new MpMovieIf(path, mContext);

        mMovie.SetControlListener(this);

        String dir = mContext.getCacheDir().toString();
        mMovie.SetWorkArea(dir);

        return mMovie;
    }

    public void Init(Context ctx) {
        mContext = ctx;
    }


    //-------------------------------------

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        Log.d(LOG_TAG, "onSurfaceCreated");

        /* Register the GL context with the movie. */
        mMovie.SetGLContext(gl);

        /* Notify that the render target is ready. */
        if (mListener != null) {
            mListener.onRenderTargetPrepared();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(LOG_TAG, "Resize " + width + " : " + height);

        // Kept for DrawOneFrame and as the fallback size in onRequestStartRenderer.
        mWidth = width;
        mHeight = height;
    }

    public void onSurfaceDestroyed() {
        Log.d(LOG_TAG, "onSurfaceDestroyed");
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mIsRenderingEnable) {
            mMovie.DrawOneFrame(gl, mWidth, mHeight);
        } else {
            gl.glClearColor(0.0f, .0f, 0.0f, 1.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void onRequestStartRenderer(int width, int height) {
        // Enables drawing, then sizes the view. A zero width or height keeps the last surface size
        // and shows the view, so (0, 720) uses mWidth x mHeight; any other size is applied but the
        // view is made INVISIBLE.
        mIsRenderingEnable = true;

        /* Size check */
        if (width == 0 || height == 0) {
            /* Set Default Size */
            mGLview.getLayoutParams().width = mWidth;
            mGLview.getLayoutParams().height = mHeight;
            mGLview.setVisibility(View.VISIBLE);
        } else {
            /* Set Calibrated Size */
            mGLview.getLayoutParams().width = width;
            mGLview.getLayoutParams().height = height;
            mGLview.setVisibility(View.INVISIBLE);
        }

        mGLview.requestLayout();
    }

    @Override
    public void onRequestStopRenderer() {
        mIsRenderingEnable = false;
    }

    @Override
    public void execOnGLThread(Runnable r) {
        Log.v(LOG_TAG, "execOnGLThread");
        if (mGLview != null) {
            // Runs r on the view's GL thread; before SetRenderTarget it is dropped.
            mGLview.queueEvent(r);
        }
    }
}
