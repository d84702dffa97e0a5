/*
 * Generates an external texture and wraps it in a SurfaceTexture and a Surface, so a decoder can
 * write frames into it. Each new frame is reported to the given listener. The texture id lets
 * FrameRenderer draw the latest frame, and release frees all three objects.
 */
package com.dranoto.slowmo.gl2;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * A decoder output Surface backed by an external (OES) texture. init must run on the GL thread.
 */
public class TextureSurface {
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public void init(SurfaceTexture.OnFrameAvailableListener listener) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping, and
        // these settings stay within that.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(textureId);
        // The listener fires once a new image is ready, but the image reaches the texture only
        // when updateTexImage is called on the GL thread.
        surfaceTexture.setOnFrameAvailableListener(listener);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public int getTextureId() {
        return textureId;
    }

    public boolean isInitialized() {
        // True from init until release.
        return surface != null;
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != 0) {
            // Deleting the texture needs the GL context that made it to be current on this thread.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
