/*
 * Creates a texture-backed offscreen target on the current GL context. create allocates the
 * texture and the framebuffer, and bind and unbind switch drawing into it and back to the default
 * target. getTexture exposes the result so FrameRenderer can draw it.
 */
package com.dranoto.slowmo.gl2;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with one RGBA colour texture.
 */
public class FrameBuffer {
    private int framebufferId;
    private final TextureInfo texture = new TextureInfo();

    public void create(int width, int height) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // NORMAL makes FrameRenderer sample this texture through sampler2D instead of the external
        // sampler.
        texture.type = FrameRenderer.TextureType.NORMAL;
        texture.textureId = ids[0];
        texture.width = width;
        texture.height = height;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
        // Passing null allocates width x height storage without filling it, so the contents stay
        // undefined until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.textureId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Both bindings are reset to 0 before the status check throws, so a failed create leaves
        // no buffer bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("framebuffer incomplete: " + status);
        }
    }

    /**
     * Directs drawing into this buffer over a width x height viewport.
     */
    public void bind(int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // The viewport is not taken from the texture size; other numbers draw into only part of
        // the texture, or past its edge where the output is clipped.
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public TextureInfo getTexture() {
        return texture;
    }

    public void delete() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture.textureId}, 0);
        // Zeroed ids tell anyone holding the shared TextureInfo that the texture is gone.
        framebufferId = 0;
        texture.textureId = 0;
    }
}
