/*
 * Pairs a framebuffer name with the texture that MpGLUtils attaches as its color target.
 */
package com.velvavan.mpmovie;

public class FrameBufferObject {
    public int mFrameBuffer;
    public int mTexture;
}
