/*
 * Pairs a texture id with a SurfaceTexture in two public fields.
 */
package com.velvavan.mpmovie;

import android.graphics.SurfaceTexture;

public class VideoTexture {
    public int mTexture;

    public SurfaceTexture mSurface;

    public VideoTexture() {
    }
}
