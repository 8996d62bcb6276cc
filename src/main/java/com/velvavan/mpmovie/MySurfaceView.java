/*
 * Wraps GLTextureView, keeping the renderer it is given in mRenderer and passing it on to the base
 * class's setRenderer.
 */
package com.velvavan.mpmovie;

import android.content.Context;
import android.view.GestureDetector;

class MySurfaceView  extends GLTextureView {
    MpMovieManager mRenderer;
    GestureDetector mGestureDetector;

    public MySurfaceView(Context context) {
        super(context);
    }

    public void setRenderer( MpMovieManager manager) {
        mRenderer = manager;
        super.setRenderer(mRenderer);
    }
}
