/*
 * Wraps OpenGL ES 1.x fixed-function calls for the renderer: creating and deleting bitmap
 * textures, external video textures backed by a SurfaceTexture, and texture-backed framebuffers,
 * and drawing with them. Draws read tightly packed client buffers of 3 floats per position and 2
 * per texture coordinate, laid out for the 0..1 space that setViewPort sets up. The draw and
 * create routines switch texture targets on as they need them and leave them in a fixed state on
 * return. Framebuffer routines need a GL object that also implements GL11ExtensionPack.
 */
package com.velvavan.mpmovie;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class MpGLUtils {

    /**
     * Draws size vertices as a strip from an external OES texture, such as createVideoTexture
     * makes; 4 vertices give one quad and need 12 position floats and 8 texture floats.
     * GL_TEXTURE_2D is left on afterwards.
     */
    public static void drawTexture(GL10 gl, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, int size) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, size);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Draws a four-vertex strip of a 2D texture over the current image, weighted by its alpha;
     * GL_TEXTURE_2D and blending are both off afterwards.
     */
    public static void drawOverlayImage(GL10 gl ,int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnable(GL10.GL_BLEND);

        /* alpha blending */
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDisable(GL10.GL_ALPHA_TEST);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Maps x and y in 0..1 onto the whole viewport, so with width 800 a vertex at x 0.5 lands at
     * pixel 400; modelview is the current matrix on return.
     */
    public static void setViewPort(GL10 gl, int width, int height) {
        gl.glViewport(0,  0,  width,  height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0f, 1f, 0f, 1f, 0f, 1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Returns the name of a new linear-filtered 2D texture holding the bitmap as level 0; free it
     * with deleteTexture.
     */
    public static int createTextureWithBmp(GL10 gl, Bitmap bmp)
    {
        int[] textures =new int[1];
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        return textures[0];
    }
    public static void deleteTexture(GL10 gl, int texture) {
        int[]ids = new int[1];
        ids[0] = texture;
        gl.glDeleteTextures(1, ids, 0);
    }

    /**
     * Wraps a new edge-clamped external texture in a SurfaceTexture, so frames that a producer
     * writes there can be drawn with drawTexture.
     */
    public static VideoTexture createVideoTexture(GL10 gl)
    {
        int[] textures = new int[1];
        gl.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        SurfaceTexture surface = new SurfaceTexture(textures[0]);
        gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        VideoTexture texture = new VideoTexture();
        texture.mSurface = surface;
        texture.mTexture = textures[0];
        return texture;
    }
    /**
     * Deletes only the GL texture; the SurfaceTexture in mSurface stays with the caller.
     */
    public static void deleteVideoTexture(GL10 gl, VideoTexture texture) {
        int[] ids = new int[1];
        ids[0] = texture.mTexture;
        gl.glDeleteTextures(1, ids, 0);
    }


    public static void deleteFrameBufferObject(GL10 gl, FrameBufferObject fbo) {
        GL11ExtensionPack gl11 = (GL11ExtensionPack)gl;
        int[] ids = new int[1];
        ids[0] = fbo.mFrameBuffer;
        gl11.glDeleteFramebuffersOES(1, ids, 0);
        ids[0] = fbo.mTexture;
        gl.glDeleteTextures(1, ids, 0);
    }

    /**
     * Allocates an empty RGBA texture at 4 bytes per pixel, so 640x480 takes 1,228,800 bytes. It
     * attaches this as color attachment 0 of a new framebuffer with no depth attachment, then
     * rebinds framebuffer 0 before returning.
     */
    public static FrameBufferObject createFrameBufferObject(GL10 gl, int width, int height) {
        FrameBufferObject fbo = new FrameBufferObject();
        gl.glEnable(GL10.GL_TEXTURE_2D);
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        fbo.mTexture = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, fbo.mTexture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width , height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

        int[] array = new int[1];
        GL11ExtensionPack gl11 = (GL11ExtensionPack)gl;

        gl11.glGenFramebuffersOES(1, array , 0);
        fbo.mFrameBuffer = array[0];

        gl11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, fbo.mFrameBuffer);
        gl11.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D, fbo.mTexture, 0);
        gl11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        return fbo;
    }

    /**
     * Sends later draws into fbo.mTexture; the viewport is unchanged, so callers size it with
     * setViewPort.
     */
    public static void bindFBO(GL10 gl, FrameBufferObject fbo) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        GL11ExtensionPack gl11 = (GL11ExtensionPack)gl;
        gl11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, fbo.mFrameBuffer);
    }
    /**
     * Returns drawing to the window framebuffer.
     */
    public static void unbindFBO(GL10 gl) {
        GL11ExtensionPack gl11 = (GL11ExtensionPack)gl;
        gl11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
    }



}
