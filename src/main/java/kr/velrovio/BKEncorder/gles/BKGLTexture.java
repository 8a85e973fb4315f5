package kr.velrovio.BKEncorder.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture that holds one bitmap. Every method must run on the thread whose GL context owns
 * the texture. nTexID is -1 while there is no texture.
 */
public class BKGLTexture {
    public int nTexID = -1;
    public int nBindTexWidth = 0;
    public int nBindTexHeight = 0;

    /**
     * Uploads the bitmap, creating the texture first when there is none or when the id no longer
     * names a texture (a new GL context), and records the bitmap's size.
     */
    public void updateTexture(Bitmap bitmap) {
        // glIsTexture is false for an id from a lost context; a new texture is made and the old id
        // dropped.
        if (nTexID < 0 || !GLES20.glIsTexture(nTexID)) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            nTexID = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexID);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexID);
        }
        // Allocates storage at the bitmap's size on every call, so the size may change between
        // calls.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbound so later GL calls cannot change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        nBindTexWidth = bitmap.getWidth();
        nBindTexHeight = bitmap.getHeight();
    }

    /**
     * Deletes the texture; nTexID goes back to -1. Calling it again does nothing.
     */
    public void clearTexture() {
        if (nTexID >= 0) {
            GLES20.glDeleteTextures(1, new int[]{nTexID}, 0);
        }
        // Reset even when there was no texture.
        nTexID = -1;
        nBindTexWidth = 0;
        nBindTexHeight = 0;
    }

    /**
     * Frees the GL texture. It may be followed by clearTexture.
     */
    public void release() {
        clearTexture();
    }
}
