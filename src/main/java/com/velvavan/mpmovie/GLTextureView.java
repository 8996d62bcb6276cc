/*
 * Draws with a Renderer on a dedicated thread into the view's SurfaceTexture. The UI-thread
 * callbacks only store the newest surface and size, or queue an event, under the thread's lock and
 * then wake it. In each pass the thread runs one queued event if there is one. Otherwise, while it
 * has a surface, it builds EGL on first use and draws a frame, and it tears EGL down when the
 * surface goes away, on exit, or when the thread is interrupted. setRenderer has to be called
 * before the surface appears or any event is queued, because those calls use mGLThread directly.
 */
package com.velvavan.mpmovie;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that drives a Renderer on its own GL thread, as GLSurfaceView does on a
 * SurfaceView. Queued events run on that thread in order, whether or not a surface exists yet.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Every callback runs on the GL thread. onSurfaceCreated follows each new EGL context,
     * onSurfaceChanged follows each size report, and onDrawFrame runs once per frame.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    private GLThread mGLThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Each call starts another thread.
     */
    public void setRenderer(Renderer renderer) {
        mGLThread = new GLThread(renderer);
        mGLThread.start();
    }

    /**
     * A queued event runs before the next frame is drawn.
     */
    public void queueEvent(Runnable r) {
        mGLThread.queueEvent(r);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view that was never given a renderer can still detach.
        if (mGLThread != null) {
            mGLThread.requestExit();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mGLThread.setSurface(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Going through setSurface marks the size as changed, so the next frame calls
        // onSurfaceChanged first.
        mGLThread.setSurface(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // A null surface makes the thread release EGL on its next pass, and returning true leaves
        // the SurfaceTexture's release to the TextureView.
        mGLThread.setSurface(null, 0, 0);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private static class GLThread extends Thread {
        private final Renderer mRenderer;
        /**
         * mEvents, mSurface, mWidth, mHeight, mSizeChanged and mExit are written under this
         * object's lock from other threads, while the EGL fields below are used only by the GL
         * thread.
         */
        private final List<Runnable> mEvents = new ArrayList<>();
        private SurfaceTexture mSurface;
        private int mWidth;
        private int mHeight;
        private boolean mSizeChanged;
        private boolean mExit;

        private EGL10 mEgl;
        private EGLConfig mConfig;
        private EGLDisplay mDisplay;
        private EGLContext mContext;
        private EGLSurface mEglSurface;
        private GL10 mGL;

        GLThread(Renderer renderer) {
            super("GLThread");
            mRenderer = renderer;
        }

        synchronized void queueEvent(Runnable r) {
            mEvents.add(r);
            notifyAll();
        }

        synchronized void setSurface(SurfaceTexture surface, int width, int height) {
            mSurface = surface;
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            notifyAll();
        }

        synchronized void requestExit() {
            mExit = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Runnable event = null;
                    SurfaceTexture surface;
                    boolean sizeChanged;
                    synchronized (this) {
                        // The thread sleeps only when it has nothing to do. While a surface or a
                        // live EGL exists it never waits, so frames are drawn back to back.
                        while (!mExit && mEvents.isEmpty() && mSurface == null && mEgl == null) {
                            wait();
                        }
                        // Exit is checked before events, so any events still queued are dropped.
                        if (mExit) {
                            return;
                        }
                        if (!mEvents.isEmpty()) {
                            // Events are taken one per pass in the order they were queued.
                            event = mEvents.remove(0);
                        }
                        surface = mSurface;
                        sizeChanged = mSizeChanged;
                        // Clearing the flag here means a single setSurface brings a single
                        // onSurfaceChanged.
                        mSizeChanged = false;
                    }
                    if (event != null) {
                        event.run();
                        // continue goes back to the lock, so the whole queue drains before the
                        // next frame is drawn.
                        continue;
                    }
                    if (surface == null) {
                        // Once released, mEgl is null and the next pass sleeps until something
                        // arrives.
                        releaseEgl();
                        continue;
                    }
                    if (mEgl == null) {
                        // Create-then-notify keeps onSurfaceCreated to once per EGL context, and
                        // then to once per surface after a null surface.
                        createEgl(surface);
                        mRenderer.onSurfaceCreated(mGL, mConfig);
                    }
                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(mGL, mWidth, mHeight);
                    }
                    mRenderer.onDrawFrame(mGL);
                    // Swapping shows the frame that was just drawn on the TextureView.
                    mEgl.eglSwapBuffers(mDisplay, mEglSurface);
                }
            } catch (InterruptedException e) {
                // ends the thread
            } finally {
                // Runs on a normal return and on interrupt, and releaseEgl does nothing when no
                // EGL exists.
                releaseEgl();
            }
        }

        private void createEgl(SurfaceTexture surface) {
            mEgl = (EGL10) EGLContext.getEGL();
            mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The array receives the EGL major and minor version, which nothing reads.
            mEgl.eglInitialize(mDisplay, new int[2]);
            // Asks for 8 bits for each colour channel and for alpha, and a 16-bit depth buffer.
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Takes the first config that matches.
            mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, new int[1]);
            mConfig = configs[0];
            // EGL_NO_CONTEXT means no shared objects, and null attributes leave the client version
            // at EGL's default.
            mContext = mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT, null);
            mEglSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, surface, null);
            mEgl.eglMakeCurrent(mDisplay, mEglSurface, mEglSurface, mContext);
            mGL = (GL10) mContext.getGL();
        }

        private void releaseEgl() {
            if (mEgl == null) {
                return;
            }
            // The context is unbound from this thread before the surface and context are
            // destroyed.
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroySurface(mDisplay, mEglSurface);
            mEgl.eglDestroyContext(mDisplay, mContext);
            mEgl.eglTerminate(mDisplay);
            // A null mEgl marks EGL as released. run relies on it to rebuild EGL and releaseEgl
            // relies on it to return early.
            mEgl = null;
        }
    }
}
